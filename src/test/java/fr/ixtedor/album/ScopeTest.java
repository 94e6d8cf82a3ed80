/*
 * The backup's scope, through SyncEngine.pendingCount with photos given through the phone's
 * MediaStore: folders not chosen, new-only with its date, and a file changed after it was saved.
 */
package fr.ixtedor.album;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every photo is added through the phone's MediaStore with a dated timestamp, so each count below
 * follows from the folders, the new-only date and the saved state.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeTest {

    @Test public void pendingFollowsFoldersNewOnlyAndChanges() throws Exception {
        Application app = Phone.setUp();
        Phone.grantPhotos();
        Phone.Photos photos = Phone.photos();
        // One day is 86 400 000 ms (24 h); old.jpg is ten days back and the other three photos one
        // day back.
        long day = 86_400_000L, now = System.currentTimeMillis();
        long old = photos.add("old.jpg", "DCIM/Camera/", now - 10 * day, new byte[] { 1 });
        photos.add("new.jpg", "DCIM/Camera/", now - day, new byte[] { 2 });
        photos.add("shot.png", "Pictures/Screenshots/", now - day, new byte[] { 3 });
        photos.add("other.jpg", "Download/", now - day, new byte[] { 4 });
        Prefs p = new Prefs(app);
        p.setToken("pbm_test");
        p.setNewOnly(false);
        // Only old.jpg and new.jpg count; the Screenshots and Download photos sit outside the
        // default folder.
        assertEquals("camera only, by default", 2, SyncEngine.pendingCount(app));

        p.setFolders(new HashSet<>(Arrays.asList(Prefs.FOLDER_CAMERA, Prefs.FOLDER_PICTURES)));
        // shot.png joins; other.jpg in Download stays out, giving 3.
        assertEquals(3, SyncEngine.pendingCount(app));

        p.setNewOnly(true);
        // Each photo is at least 24 h old, so it falls before any new-only date set today.
        assertEquals("taken before the new-only date", 0, SyncEngine.pendingCount(app));

        p.setNewOnly(false);
        MediaRepo.Item saved = null;
        // Keeps the item whose key matches the id that add returned for old.jpg.
        for (MediaRepo.Item it : MediaRepo.load(app)) if (it.key() == old) saved = it;
        SyncDb.get(app).set(saved, "sha", SyncDb.UPLOADED, "");
        assertEquals(2, SyncEngine.pendingCount(app));
        // New bytes make the saved row stale, so old.jpg counts again.
        photos.change(old, new byte[] { 1, 1 });
        assertEquals("changed after it was saved", 3, SyncEngine.pendingCount(app));
        p.setFolders(Collections.emptySet());
        // An empty folder set leaves nothing to count, not even the changed file.
        assertEquals(0, SyncEngine.pendingCount(app));
    }
}
