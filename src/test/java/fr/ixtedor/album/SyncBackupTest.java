/*
 * Backing up against the stub server. Back up now: SyncService runs SyncEngine, which sends a
 * photo larger than the stub's chunk size in several chunks, fills the journal and the counters and
 * posts the done notification; a second pass sends nothing. Automatic backup: Scheduler's jobs
 * follow the settings; SyncJobService ends at once with nothing pending, else hands the pass to
 * SyncService, which schedules a retry when the pass waits for Wi-Fi.
 */
package fr.ixtedor.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import java.util.List;
import java.util.Random;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncBackupTest {
    @ClassRule public static final StubServer STUB = new StubServer();

    @Test public void backUpNowSendsChunksOnceWithJournalCountersAndNotification() throws Exception {
        Application app = phone();
        Phone.Photos photos = Phone.photos();
        Screen.pair(app, "ABCD-2345");
        long now = System.currentTimeMillis();
        photos.add("grande.jpg", "DCIM/Camera/", now - 60_000, bytes(150_000)); // 3 blocs de 64 Kio
        photos.add("petite.jpg", "DCIM/Camera/", now, bytes(2_000));
        assertTrue(SyncService.start(app));
        runStarted(app);
        SyncDb db = SyncDb.get(app);
        assertEquals(2, db.count(SyncDb.UPLOADED));
        assertEquals(2, SyncState.I.done);
        List<SyncDb.Hist> h = db.history(10);
        assertEquals(2, h.size());
        assertEquals(S.t(R.string.s_envoye), h.get(0).result);
        assertTrue(h.get(0).album, h.get(0).album.endsWith(S.t(R.string.s_prive)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("2" + S.t(R.string.s_fichiers_traites) + S.t(R.string.s_tout_est_a_jour),
                shadowOf(nm).getNotification(43).extras.getString(Notification.EXTRA_TEXT));

        assertTrue(SyncService.start(app));
        runStarted(app);
        assertEquals(0, SyncState.I.total);
        assertEquals(2, db.history(10).size());
        assertNull("no summary for an empty pass", shadowOf(nm).getNotification(43));
    }

    @Test public void scheduledJobsFollowTheSettings() throws Exception {
        Application app = phone();
        Screen.pair(app, "ABCD-2345");
        Prefs p = new Prefs(app);
        JobScheduler js = app.getSystemService(JobScheduler.class);
        Scheduler.apply(app);
        assertEquals(2, js.getAllPendingJobs().size());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, js.getPendingJob(Scheduler.JOB_PERIODIC).getNetworkType());
        assertTrue(js.getPendingJob(Scheduler.JOB_NEW_MEDIA).getTriggerContentUris().length > 0);
        p.setWifiOnly(false);
        Scheduler.apply(app);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, js.getPendingJob(Scheduler.JOB_PERIODIC).getNetworkType());
        p.setLiveBackup(false);
        Scheduler.apply(app);
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test public void jobHandsPendingFilesToTheQueueWhichRetriesWithoutWifi() throws Exception {
        Application app = phone();
        Phone.Photos photos = Phone.photos();
        Screen.pair(app, "ABCD-2345");
        runJob();
        assertNull("nothing pending: no queue", shadowOf(app).peekNextStartedService());

        photos.add("a.jpg", "DCIM/Camera/", System.currentTimeMillis(), bytes(1_000));
        Phone.wifi(false);
        runJob();
        runStarted(app);
        JobInfo retry = app.getSystemService(JobScheduler.class).getPendingJob(Scheduler.JOB_RETRY);
        assertEquals(15 * 60_000L, retry.getMinLatencyMillis());
        assertEquals(1, SyncEngine.pendingCount(app));
    }

    /** Le job périodique, lancé comme par le système, jusqu'à son jobFinished. */
    private static void runJob() throws Exception {
        SyncJobService job = Robolectric.buildService(SyncJobService.class).create().get();
        assertTrue(job.onStartJob(new JobParameters(null, null, Scheduler.JOB_PERIODIC, null, null, null, 0,
                false, false, false, null, null, null)));
        Screen.until(() -> shadowOf(job).getIsJobFinished());
    }

    /** Un téléphone neuf : photos permises, base de suivi vide (SyncDb vit tant que la JVM). */
    static Application phone() {
        Application app = Phone.setUp();
        Phone.grantPhotos();
        return app;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random().nextBytes(b);
        return b;
    }

    /** Exécute le service que l'app a démarré, jusqu'à ce qu'il s'arrête de lui-même. */
    static void runStarted(Application app) throws Exception {
        SyncService s = Robolectric.buildService(SyncService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        Screen.until(() -> shadowOf(s).isStoppedBySelf());
    }
}
