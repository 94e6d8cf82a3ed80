/*
 * SettingsActivity's cards as a user drives them, against the stub server: folders, new-only and
 * live backup land in Prefs and Scheduler's jobs; share choices the account lacks are disabled and
 * the chosen one is the next upload's visibility; the tracking card shows counters and journal
 * after a pass and requeues ignored files; the notification fix asks once, then opens the
 * notification settings.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.Screen.find;
import static fr.ixtedor.album.Screen.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsCardsTest {
    /**
     * The stub server starts once before this class's tests and stops after them, so accounts it
     * holds carry over from one test to the next.
     */
    @ClassRule public static final StubServer STUB = new StubServer();

    @Test public void foldersNewOnlyAndLiveBackupLandInPrefsAndJobs() throws Exception {
        Application app = Phone.setUp();
        Prefs p = new Prefs(app);
        p.setToken("pbm_j3");
        // Opens the activity already showing the folders card, as a tap on its header would.
        SettingsActivity a = open(R.string.s_dossiers_et_sauvegarde_en_direct);
        find(a, CheckBox.class, S.t(R.string.s_images_pictures_captures_d_ecran)).performClick();
        // The Pictures click checks it and the Camera click unchecks it, leaving Pictures as the
        // only folder.
        find(a, CheckBox.class, S.t(R.string.s_appareil_photo_dcim_camera)).performClick();
        assertEquals(Collections.singleton(Prefs.FOLDER_PICTURES), p.folders());
        find(a, RadioButton.class, S.t(R.string.s_nouvelles_photos_et_videos_a)).performClick();
        assertTrue(p.newOnly());
        // The 60 000 ms bound checks that the threshold was set at the click, not at some older
        // date.
        assertTrue(System.currentTimeMillis() - p.sinceMs() < 60_000);
        find(a, RadioButton.class, S.t(R.string.s_tout_l_historique)).performClick();
        assertFalse(p.newOnly());

        JobScheduler js = app.getSystemService(JobScheduler.class);
        Switch live = find(a, Switch.class, S.t(R.string.s_sauvegarde_en_direct_en_arriere));
        live.performClick();
        // Two clicks return the switch to where it started, so the next check shows that turning
        // it back on schedules both jobs.
        live.performClick();
        Set<Integer> ids = new TreeSet<>();
        for (JobInfo j : js.getAllPendingJobs()) ids.add(j.getId());
        // Exactly the periodic job and the new-media job are pending, with no retry job.
        assertEquals(new TreeSet<>(java.util.Arrays.asList(Scheduler.JOB_PERIODIC, Scheduler.JOB_NEW_MEDIA)), ids);
        live.performClick();
        // A third click turns live backup off and cancels every pending job.
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test public void shareChoicesFollowTheAccountAndSetTheNextUploadsVisibility() throws Exception {
        Application app = Phone.setUp();
        Phone.grantPhotos();
        Phone.photos().add("lou.jpg", "DCIM/Camera/", System.currentTimeMillis(), "j4".getBytes());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no text to match, find returns the first EditText, which takes the pairing code.
        find(a, EditText.class, null).setText("JKLM-3456");   // Lou : un foyer, pas de conjoint
        find(a, Button.class, S.t(R.string.s_tester_la_connexion)).performClick();
        // The connection test runs off the main thread, so this waits until its result text is
        // shown.
        until(() -> find(a, TextView.class, S.t(R.string.s_connecte_au_compte_de)) != null);
        header(a, R.string.s_reseau_classement_et_partage).performClick();
        // This account has no spouse, so that share choice is disabled.
        assertFalse(find(a, RadioButton.class, S.t(R.string.s_mon_conjoint_et_moi)).isEnabled());
        find(a, RadioButton.class, S.t(R.string.s_partage_avec_tout_le_foyer)).performClick();

        Prefs p = new Prefs(app);
        assertEquals(Prefs.SHARE_FOYER, p.share());
        SyncEngine.Result r = SyncEngine.run(app, null);
        // Passing the engine's message as the assertion text shows why a pass failed.
        assertEquals(SyncState.I.message, SyncEngine.Result.DONE, r);
        // The only uploaded item, lou.jpg, comes back from the server with the chosen household
        // visibility.
        assertEquals(Prefs.SHARE_FOYER, Remote.media(new Api(p), null, 1, 1).items.get(0).visibility);
    }

    @Test public void trackingCardShowsThePassAndRequeuesIgnoredFiles() throws Exception {
        Application app = Phone.setUp();
        Phone.grantPhotos();
        Phone.Photos photos = Phone.photos();
        long now = System.currentTimeMillis();
        photos.add("a.jpg", "DCIM/Camera/", now - 2000, "j7".getBytes());
        // Same bytes as a.jpg, so the pass records b.jpg as already present rather than sending
        // it.
        photos.add("b.jpg", "DCIM/Camera/", now - 1000, "j7".getBytes());   // mêmes octets : doublon
        Screen.pair(app, "ABCD-2345");
        SyncEngine.Result r = SyncEngine.run(app, null);
        assertEquals(SyncState.I.message, SyncEngine.Result.DONE, r);
        long c = photos.add("c.jpg", "DCIM/Camera/", now, new byte[] { 7 });
        SyncDb db = SyncDb.get(app);
        // c.jpg is marked ignored with reason "x" without ever being sent.
        for (MediaRepo.Item it : MediaRepo.load(app)) if (it.key() == c) db.set(it, null, SyncDb.IGNORED, "x");
        assertEquals(SyncDb.UPLOADED, db.all().get(1L).status);
        // a.jpg and b.jpg, the first two photos added, sit under keys 1 and 2.
        assertEquals(SyncDb.PRESENT, db.all().get(2L).status);

        SettingsActivity a = open(R.string.s_suivi_et_secours);
        // The card fills its counters in the background; this waits until they appear.
        until(() -> find(a, TextView.class, S.t(R.string.s_sauvegardes)) != null);
        TextView counters = find(a, TextView.class, S.t(R.string.s_sauvegardes));
        // Expected numbers come from the database, so the text check follows whatever the pass
        // recorded.
        int up = db.count(SyncDb.UPLOADED), dup = db.count(SyncDb.PRESENT), ign = db.count(SyncDb.IGNORED);
        // The first line shows the total (sent plus already present) and then the split; with
        // up=1, dup=1 and ign=1 it reads total 2, sent 1, present 1, and the next line reads
        // ignored 1.
        assertTrue(counters.getText().toString(), counters.getText().toString().startsWith(S.t(R.string.s_sauvegardes)
                + (up + dup) + S.t(R.string.s_envoyes) + up + S.t(R.string.s_deja_presents) + dup
                + ")\n" + S.t(R.string.s_ignores) + ign + "\n"));
        // The journal view is found by a.jpg's line, then checked for the sent line, its private
        // album and b.jpg's duplicate line.
        String journal = find(a, TextView.class, "a.jpg (").getText().toString();
        assertTrue(journal, journal.contains("   " + S.t(R.string.s_envoye) + " → ")
                && journal.contains(S.t(R.string.s_prive)) && journal.contains("b.jpg (")
                && journal.contains("   " + S.t(R.string.s_deja_sur_ixtedor)));

        find(a, Button.class, S.t(R.string.s_reessayer_les_fichiers_ignores)).performClick();
        // Only c.jpg returns to the queue.
        assertEquals(1, SyncEngine.pendingCount(app));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The counters refresh on their own until the ignored line reads 0.
        until(() -> counters.getText().toString().contains(S.t(R.string.s_ignores) + "0\n"));
    }

    @Test public void notificationFixAsksOnceThenOpensTheSettings() throws Exception {
        Phone.setUp();
        SettingsActivity a = open(R.string.s_suivi_et_secours);
        Button fix = find(a, Button.class, S.t(R.string.s_autoriser_les_notifications_de_sauve));
        // The first click asks for POST_NOTIFICATIONS with request code Notifs.REQ.
        fix.performClick();
        ShadowActivity s = shadowOf(a);
        assertEquals(Notifs.REQ, s.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                s.getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity; reading it here lets
        // the next read return only the settings intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, s.getNextStartedActivity().getAction());
        fix.performClick();
        Intent i = s.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        // The second click opens this package's notification settings instead of asking again.
        assertEquals(a.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** Ouvre les réglages sur la carte de ce titre, comme d'un toucher sur son en-tête. */
    private static SettingsActivity open(int title) {
        // setup takes the activity through create, start and resume so its views exist before the
        // click.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        header(a, title).performClick();
        return a;
    }

    /** L'en-tête cliquable de la carte de ce titre (« 2. Dossiers… »). */
    private static android.view.View header(SettingsActivity a, int title) {
        // Matching ". " plus the title picks the numbered card title, not other text with the same
        // words; that title's grandparent view is the clickable header.
        return (android.view.View) find(a, TextView.class, ". " + S.t(title)).getParent().getParent();
    }
}
