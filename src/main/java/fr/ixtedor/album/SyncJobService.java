/*
 * Runs a scheduled sync job on a background thread and ends it with jobFinished(params, false) on
 * every path, leaving any rescheduling to Scheduler. It hands the work to the foreground
 * SyncService when it can, and only runs SyncEngine inline when that start is refused; the stopped
 * flag is how onStopJob asks that inline run to end.
 */
package fr.ixtedor.album;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Point d'entrée système de la synchro automatique. Lance la file au premier plan,
 * sinon synchronise directement et reprogramme un délai si nécessaire.
 */
public class SyncJobService extends JobService {

    /**
     * Written by onStopJob and polled through SyncEngine.run on the job thread, hence volatile.
     */
    private volatile boolean stopped;

    @Override
    public boolean onStartJob(JobParameters params) {
        // For job id 2, the next new-media detection is requested before any early return, so it
        // is scheduled whatever happens to this run.
        if (params.getJobId() == Scheduler.JOB_NEW_MEDIA) {
            Scheduler.scheduleNewMedia(this); // replanifie la détection des nouveaux médias
        }
        stopped = false;
        new Thread(() -> {
            // Another queue or engine pass is already working, so this job ends without doing
            // anything.
            if (SyncService.isActive() || SyncEngine.isRunning()) {
                jobFinished(params, false);
                return;
            }
            if (SyncEngine.pendingCount(this) == 0) {
                jobFinished(params, false); // rien à faire : on n'allume pas le premier plan
                return;
            }
            if (SyncService.start(this)) { // défile dans la file globale
                jobFinished(params, false);
                return;
            }
            SyncEngine.Result r = SyncEngine.run(this, () -> stopped);
            // RETRY reschedules only when auto-resume is on, while WAIT_WIFI always reschedules.
            boolean retry = r == SyncEngine.Result.RETRY && new Prefs(this).autoResume();
            if (r == SyncEngine.Result.WAIT_WIFI || retry) {
                // Reprise rapide si auto-reprise ; rattrapage dans ~15 min sinon.
                Scheduler.scheduleRetry(this, retry ? 120_000L : 15 * 60_000L);
            }
            AlbumWidget.updateAll(this);
            jobFinished(params, false);
        }, "ixtedor-sync-job").start();
        // true tells the system the work continues on the thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopped = true;
        // Reprogramme dans 1 min.
        Scheduler.scheduleRetry(this, 60_000L);
        // false because the retry has already been scheduled by hand just above.
        return false;
    }
}
