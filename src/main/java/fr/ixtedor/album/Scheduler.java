/*
 * Schedules SyncJobService through JobScheduler with three job ids, all gated on saved settings
 * and a stored token. apply() either schedules the periodic and new-media jobs or cancels all
 * three. scheduleNewMedia and scheduleRetry can also be called on their own and check the settings
 * again each time. Every job requires unmetered networks when the wifiOnly setting is on.
 */
package fr.ixtedor.album;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.provider.MediaStore;

/** Planifie la sauvegarde automatique via JobScheduler.
 *  Trois jobs : PERIODIC (toutes les 30 min), NEW_MEDIA (ajout de photos
 *  ou de vidéos), RETRY (reprise différée). */
public final class Scheduler {

    /**
     * Fixed job ids: scheduling with an id already in use replaces that job, so repeated calls
     * never add duplicates.
     */
    static final int JOB_PERIODIC = 1;
    static final int JOB_NEW_MEDIA = 2;
    static final int JOB_RETRY = 3;

    /** Période du job périodique. */
    static final long PERIOD_MS = 30 * 60_000L;
    /** Échéance de la reprise auto, après le délai minimal. */
    static final long RETRY_DEADLINE_MS = 6 * 60 * 60_000L;

    private static JobScheduler js(Context c) {
        return (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static ComponentName svc(Context c) {
        return new ComponentName(c, SyncJobService.class);
    }

    /**
     * wifiOnly limits jobs to unmetered networks; otherwise any connection will do.
     */
    private static int net(Prefs p) {
        return p.wifiOnly() ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
    }

    /** Applique l'état courant des réglages : planifie les jobs si la
     *  sauvegarde en direct est active et qu'un jeton existe, sinon les
     *  annule tous. */
    public static void apply(Context ctx) {
        Prefs p = new Prefs(ctx);
        JobScheduler j = js(ctx);
        if (p.liveBackup() && p.hasToken()) {
            // The periodic job is persisted, so it survives a reboot without a new call to apply.
            j.schedule(new JobInfo.Builder(JOB_PERIODIC, svc(ctx))
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(net(p))
                .setPersisted(true)
                .build());
            scheduleNewMedia(ctx);
        } else {
            // Disabling live backup or losing the token also cancels a pending retry, so no job
            // runs without a token.
            j.cancel(JOB_PERIODIC);
            j.cancel(JOB_NEW_MEDIA);
            j.cancel(JOB_RETRY);
        }
    }

    /** Écoute les ajouts de photos/vidéos : déclenche 5 s après le dernier
     *  changement, et au plus tard 60 s après le premier. */
    public static void scheduleNewMedia(Context ctx) {
        Prefs p = new Prefs(ctx);
        if (!p.liveBackup() || !p.hasToken()) return;
        // Fires when image or video media, or anything under those URIs, changes. It waits until 5
        // s pass without a new change, and at most 60 s after the first one.
        js(ctx).schedule(new JobInfo.Builder(JOB_NEW_MEDIA, svc(ctx))
            .addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .setTriggerContentUpdateDelay(5_000)
            .setTriggerContentMaxDelay(60_000)
            .setRequiredNetworkType(net(p))
            .build());
    }

    /** Reprise auto : délai minimal, puis échéance six heures plus tard.
     *  Ignoré si l'utilisateur a désactivé la reprise automatique. */
    public static void scheduleRetry(Context ctx, long minLatencyMs) {
        Prefs p = new Prefs(ctx);
        // Retries depend on the autoResume setting rather than on live backup.
        if (!p.autoResume() || !p.hasToken()) return;
        // The job can run no earlier than minLatencyMs and is forced to run by minLatencyMs plus
        // six hours; for example, 10 minutes gives a window from 10 min to 6 h 10 min. A job
        // reported as failed is retried with exponential backoff starting at 60 s.
        js(ctx).schedule(new JobInfo.Builder(JOB_RETRY, svc(ctx))
            .setMinimumLatency(minLatencyMs)
            .setOverrideDeadline(minLatencyMs + RETRY_DEADLINE_MS)
            .setRequiredNetworkType(net(p))
            .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .setPersisted(true)
            .build());
    }
}
