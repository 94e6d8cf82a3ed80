/*
 * SyncEngine's branches against the stub server, one pass each through SyncEngine.run: duplicates
 * found at /check and at init, a file over the server's size limit ignored, an unknown token, a
 * full quota, a chunk conflict resumed where the server stands, a SHA-256 refusal at finish after
 * the file changed, and Wi-Fi lost before an upload. The Control the engine polls between its
 * steps is where another upload, a file change or the Wi-Fi loss happens at the right moment.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.SyncBackupTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
    @ClassRule public static final StubServer STUB = new StubServer();

    private static final String CAMERA = "DCIM/Camera/";
    private Application app;
    private Phone.Photos photos;
    private SyncDb db;
    private final long now = System.currentTimeMillis();

    @Before public void setUp() {
        app = SyncBackupTest.phone();
        photos = Phone.photos();
        db = SyncDb.get(app);
    }

    @Test public void duplicatesAtCheckAndAtInitAreRecordedNotSent() throws Exception {
        Api api = Screen.pair(app, "ABCD-2345");
        byte[] b = bytes(5_000);
        photos.add("a.jpg", CAMERA, now, b);
        photos.add("copie.jpg", CAMERA, now - 1, b);
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(app, null));
        assertEquals("the copy, at init", 1, db.count(SyncDb.PRESENT));
        db.clearStatuses(); // comme après un changement de compte
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(app, null));
        assertEquals("both, at /check", 2, db.count(SyncDb.PRESENT));
        assertEquals(S.t(R.string.s_deja_sur_ixtedor), db.history(1).get(0).result);
        assertEquals(1, api.query("list_media", "").getInt("total"));
    }

    @Test public void fileOverTheServerLimitIsIgnored() throws Exception {
        Screen.pair(app, "ABCD-2345");
        long id = photos.add("long.jpg", CAMERA, now, new byte[52_428_801]);
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(app, null));
        SyncDb.Row r = db.all().get(id);
        assertEquals(SyncDb.IGNORED, r.status);
        assertEquals(S.t(R.string.s_ignore) + S.t(R.string.s_trop_volumineux_2_go_maximum), db.history(1).get(0).result);
        assertEquals(0, SyncEngine.pendingCount(app));
    }

    @Test public void unknownTokenEndsWithAuthError() {
        new Prefs(app).setToken("pbm_inconnu");
        assertEquals(SyncEngine.Result.AUTH_ERROR, SyncEngine.run(app, null));
        assertTrue(SyncState.I.message, SyncState.I.problem && SyncState.I.message.startsWith("Jeton absent"));
    }

    @Test public void fullQuotaEndsWithQuotaAndKeepsTheFilePending() throws Exception {
        Screen.pair(app, "JKLM-3456"); // Lou : 1 Mo
        long id = photos.add("a.jpg", CAMERA, now, bytes(1_048_577));
        assertEquals(SyncEngine.Result.QUOTA, SyncEngine.run(app, null));
        assertEquals("Espace de stockage plein (1 Mo).", SyncState.I.message);
        assertEquals(SyncDb.PENDING, db.all().get(id).status);
    }

    @Test public void chunkConflictResumesWhereTheServerStands() throws Exception {
        Api api = Screen.pair(app, "ABCD-2345");
        byte[] b = bytes(150_000);
        long id = photos.add("a.jpg", CAMERA, now, b);
        int[] polls = { 0 };
        // Au premier bloc (3e appel : hachage, envoi, bloc), un autre envoi du même fichier a
        // déjà porté le serveur à 64 Kio.
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(app, () -> {
            if (polls[0]++ == 2) {
                try {
                    JSONObject up = api.post("init", new JSONObject().put("sha256", db.all().get(id).sha)
                            .put("size", b.length).put("filename", "a.jpg").put("mime", "image/jpeg"));
                    api.chunk(up.getString("upload_id"), 0, new ByteArrayInputStream(b), 65_536, null, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return false;
        }));
        assertEquals(SyncDb.UPLOADED, db.all().get(id).status);
    }

    @Test public void shaRefusedAtFinishHashesTheChangedFileAgain() throws Exception {
        Screen.pair(app, "ABCD-2345");
        long id = photos.add("a.jpg", CAMERA, now, bytes(100_000));
        String[] hashed = { null };
        // Le fichier change entre son hachage et son envoi.
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(app, () -> {
            if (hashed[0] == null && db.all().containsKey(id)) {
                hashed[0] = db.all().get(id).sha;
                try {
                    photos.change(id, bytes(100_000));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return false;
        }));
        SyncDb.Row r = db.all().get(id);
        assertEquals(SyncDb.UPLOADED, r.status);
        assertNotEquals(hashed[0], r.sha);
    }

    @Test public void wifiLostBeforeAnUploadWaitsForWifi() throws Exception {
        Screen.pair(app, "ABCD-2345");
        long id = photos.add("a.jpg", CAMERA, now, bytes(1_000));
        assertEquals(SyncEngine.Result.WAIT_WIFI, SyncEngine.run(app, () -> {
            if (db.all().containsKey(id)) Phone.wifi(false);
            return false;
        }));
        assertEquals(S.t(R.string.s_wi_fi_perdu_la_sauvegarde), SyncState.I.message);
        assertEquals(SyncDb.PENDING, db.all().get(id).status);
    }
}
