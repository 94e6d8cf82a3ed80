/*
 * SyncDb's journal trim and status resets: the journal keeps the 300 newest lines, newest first;
 * retrying ignored files requeues only them, without their reason; a new account requeues every
 * file, keeping its hash.
 */
package fr.ixtedor.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncDbTest {

    @Test public void journalKeepsThe300NewestLinesNewestFirst() {
        SyncDb db = SyncDb.get(Phone.setUp());
        for (int i = 0; i <= 300; i++) db.log("f" + i, i, "ok", "");
        List<SyncDb.Hist> h = db.history(1000);
        assertEquals(300, h.size());
        assertEquals("f300", h.get(0).name);
        assertEquals("f1", h.get(299).name);
    }

    @Test public void retryingIgnoredRequeuesOnlyIgnoredFiles() {
        Map<Long, SyncDb.Row> rows = rows(false);
        assertEquals(SyncDb.UPLOADED, rows.get(9001L).status);
        assertEquals(SyncDb.PRESENT, rows.get(9002L).status);
        assertEquals(SyncDb.PENDING, rows.get(9003L).status);
        assertNull(rows.get(9003L).error);
        assertEquals("sha3", rows.get(9003L).sha);
    }

    @Test public void newAccountRequeuesEveryFileKeepingItsHash() {
        Map<Long, SyncDb.Row> rows = rows(true);
        for (long id = 9001; id <= 9003; id++) assertEquals(SyncDb.PENDING, rows.get(id).status);
        assertEquals("sha1", rows.get(9001L).sha);
    }

    /** Un fichier envoyé, un déjà présent, un ignoré ; puis tout remis en attente, ou seulement les ignorés. */
    private static Map<Long, SyncDb.Row> rows(boolean all) {
        Application app = Phone.setUp();
        SyncDb db = SyncDb.get(app);
        int[] status = { SyncDb.UPLOADED, SyncDb.PRESENT, SyncDb.IGNORED };
        for (int i = 0; i < 3; i++) {
            MediaRepo.Item it = new MediaRepo.Item();
            it.id = 9001 + i;
            db.set(it, "sha" + (i + 1), status[i], status[i] == SyncDb.IGNORED ? "trop gros" : null);
        }
        if (all) db.clearStatuses(); else db.resetIgnored();
        return db.all();
    }
}
