/*
 * The home screen, MainActivity, as the launcher opens it: both tabs and the status, the
 * gallery tab asking to connect; the phone's photos in the grid with their backup states,
 * the backup left pending resumed, the photo access asked and its answer shown, access limited to
 * some photos; and the notification permission asked once.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.Screen.find;
import static fr.ixtedor.album.Screen.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * No stub server here: the token is written directly into Prefs, and the photos come from Phone's
 * simulated media store.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void launcherOpensHomeWithTabsAndStatus() throws Exception {
        // The intent comes from the package manager, so this also checks that the launcher entry
        // opens MainActivity.
        Intent launch = Phone.setUp().getPackageManager().getLaunchIntentForPackage("fr.ixtedor.album");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = a.getWindow().getDecorView();
        until(() -> find(root, View.class, S.t(R.string.s_se_connecter)) != null);
        assertTrue(find(root, View.class, S.t(R.string.s_telephone)).isShown());
        assertTrue(find(root, View.class, S.t(R.string.s_connectez_l_application_a_votre)).isShown());
        find(root, View.class, S.t(R.string.s_se_connecter)).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // "open" = 0 asks SettingsActivity for its first card.
        assertEquals(0, settings.getIntExtra("open", -1));
        find(root, View.class, S.t(R.string.s_onglet_ixtedor)).performClick();
        assertTrue(find(root, View.class, S.t(R.string.s_connectez_l_application_a_votre_2)).isShown());
    }

    @Test public void phonePhotosShowTheirBackupStateAndPendingOnesResume() throws Exception {
        Application app = Phone.setUp();
        // Photo access is granted before launch, so the grid shows at once without a prompt.
        Phone.grantPhotos();
        Phone.Photos photos = Phone.photos();
        long now = System.currentTimeMillis();
        // Dates rise from saved to other.jpg, and providers give ids 1 to 4 in this order.
        // other.jpg sits in Download/ rather than DCIM/Camera/.
        photos.add("saved.jpg", "DCIM/Camera/", now - 4000, new byte[] { 1 });
        photos.add("broken.jpg", "DCIM/Camera/", now - 3000, new byte[] { 2 });
        photos.add("new.mp4", "DCIM/Camera/", now - 2000, new byte[] { 3 });
        photos.add("other.jpg", "Download/", now - 1000, new byte[] { 4 });
        // A token marks the app as connected, which backup states and resuming need.
        new Prefs(app).setToken("pbm_test");
        for (MediaRepo.Item it : MediaRepo.load(app)) {
            // Rows are keyed by MediaRepo's items, so the states are written after loading them
            // from the simulated store.
            if (it.name.startsWith("saved")) SyncDb.get(app).set(it, "sha", SyncDb.UPLOADED, "");
            if (it.name.startsWith("broken")) SyncDb.get(app).set(it, null, SyncDb.IGNORED, "illisible");
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        GridView grid = find(root, GridView.class, null);
        until(() -> grid.getChildCount() == 4);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < 4; i++) cells.add(grid.getChildAt(i).getContentDescription().toString());
        // Cells run newest first. other.jpg is in a folder that is not backed up, new.mp4 has no
        // record yet so it waits, and the other two show their stored states.
        assertEquals(List.of("other.jpg · " + S.t(R.string.s_dossier_non_sauvegarde),
                "new.mp4 · " + S.t(R.string.s_en_attente_de_sauvegarde),
                "broken.jpg · " + S.t(R.string.s_ignore_2),
                "saved.jpg · " + S.t(R.string.s_sauvegarde_sur_ixtedor)), cells);
        // Only new.mp4 counts as pending, so the status reads 1.
        assertNotNull(find(root, View.class, "1" + S.t(R.string.s_element_en_attente)));
        Intent started = shadowOf(app).getNextStartedService();
        // "auto-resume" is the failure message: with a pending item, opening the home screen must
        // start SyncService.
        assertEquals("auto-resume", SyncService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Photo access is not granted here, so the home screen shows its request instead of the grid.
     */
    @Test public void photoAccessIsAskedAndItsAnswerShown() throws Exception {
        Application app = Phone.setUp();
        Phone.photos().add("a.jpg", "DCIM/Camera/", System.currentTimeMillis(), new byte[] { 1 });
        new Prefs(app).setToken("pbm_test");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        until(() -> find(root, View.class, S.t(R.string.s_autoriser_l_acces)) != null);
        assertNotNull(find(root, View.class, S.t(R.string.s_pour_afficher_et_sauvegarder_vos)));
        find(root, View.class, S.t(R.string.s_autoriser_l_acces)).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }, asked.requestedPermissions);

        // The user keeps a selection only: the grid and the note for limited access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // The results deny images and video (−1) and grant only user-selected (0), in the order
        // they were requested.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1, -1, 0 });
        until(() -> find(root, GridView.class, null).getChildCount() == 1);
        assertTrue(find(root, View.class, S.t(R.string.s_acces_limite_a_quelques_photos)).isShown());
        assertTrue(find(root, View.class, S.t(R.string.s_autoriser_toutes_les_photos)).isShown());
    }

    @Test public void notificationPermissionIsAskedOnce() {
        Phone.setUp();
        // The first launch requests only POST_NOTIFICATIONS, with Notifs.REQ as its code.
        ShadowActivity.PermissionsRequest asked =
                shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
        assertEquals(Notifs.REQ, asked.requestCode);
        // A second launch must ask nothing, as the first request is remembered.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }
}
