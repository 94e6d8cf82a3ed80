/*
 * Runs the backup queue as a foreground service with a single worker thread. onStartCommand moves
 * the service into the foreground, then starts drainQueue unless a worker is already alive.
 * drainQueue holds CPU and Wi-Fi locks and calls SyncEngine.run until nothing is pending; its
 * finally block releases the locks, schedules a retry for unfinished outcomes, posts a summary and
 * stops the service. Progress reaches the notification through onSyncState, which SyncState calls
 * on the main thread while the service is registered as a listener. The stopped flag, raised by
 * the stop action, timeouts or destruction, is what tells the loop to end early.
 */
package fr.ixtedor.album;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * File de sauvegarde globale au premier plan :
 *  • wakelock CPU + Wi-Fi lock tenus tant que la file tourne (et relâchés au vidage) ;
 *  • lance SyncEngine en boucle tant qu'il reste des fichiers en attente ;
 *  • alimente la notif de progression (bouton Pause) et le widget ;
 *  • échecs / attente Wi-Fi / occupé → rattrapage auto (Scheduler.scheduleRetry).
 */
public class SyncService extends Service implements SyncState.Listener {

    /** Arrête la file. */
    public static final String ACTION_STOP = "fr.ixtedor.album.STOP";

    /**
     * Progress and summary use different ids, so the summary survives stopForeground(REMOVE) of
     * the progress notification and a new run can cancel it by id.
     */
    private static final int NOTIF_ID = 42;
    private static final int NOTIF_DONE = 43;
    private static final String CHANNEL = Notifs.PROGRESS;
    private static final String CHANNEL_DONE = Notifs.DONE;
    // Plafond de passes de vidage.
    private static final int MAX_PASSES = 25;

    private static volatile boolean active; // vrai tant que la boucle de vidage tourne

    /**
     * Read by the worker and by SyncEngine's stop check, written from main-thread callbacks.
     */
    private volatile boolean stopped;
    private Thread worker;
    private NotificationManager nm;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    private long lastNotify;
    /**
     * Last values shown in the notification; the initial -1 makes the first update count as a
     * change.
     */
    private int lastDone = -1, lastTotal = -1;

    /** Démarre (ou réveille) la file globale. False si le démarrage est refusé. */
    public static boolean start(Context ctx) {
        // Returns false when the platform refuses the foreground start, so callers such as
        // SyncJobService can fall back to syncing inline.
        Intent svc = new Intent(ctx, SyncService.class);
        try {
            ctx.startForegroundService(svc);
            return true;
        } catch (IllegalStateException | SecurityException e) {
            return false;
        }
    }

    public static boolean isActive() {
        return active;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notifs.ensureChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent only raises the flag. The worker notices it between files and runs its own
        // cleanup, so nothing is torn down here.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopped = true; // la boucle s'arrête proprement entre deux fichiers
            return START_NOT_STICKY;
        }

        // startForeground is called on every start command, before the check for an existing
        // worker, because startForegroundService requires it each time.
        Notification first = build(S.t(R.string.s_preparation_de_la_sauvegarde), null, 0, true);
        try {
            // API 29 and later declare the data-sync foreground type explicitly.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, first);
            }
        } catch (RuntimeException e) {
            // Démarrage au premier plan refusé : on reprogramme plus tard.
            Scheduler.scheduleRetry(this, 15 * 60_000L);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Une boucle vit déjà : elle défilera ces nouveaux éléments (ou, passé son dernier
        // contrôle, programmera un rattrapage).
        if (worker != null && worker.isAlive()) return START_STICKY;

        // Reset before the new worker starts so a stop left over from a previous run does not end
        // it at once. active is set before the thread starts, so isActive() already reports the
        // queue.
        stopped = false;
        active = true;
        // Clears the previous run's summary.
        nm.cancel(NOTIF_DONE);
        worker = new Thread(this::drainQueue, "ixtedor-sync-queue");
        worker.start();
        return START_STICKY;
    }

    /** Boucle de vidage : relance SyncEngine jusqu'à épuiser les fichiers en attente. */
    private void drainQueue() {
        // Locks are taken on the worker thread and released in its finally block, so every exit
        // path lets them go.
        acquireLocks();
        // While registered, SyncState delivers progress to onSyncState; removal happens in the
        // finally block.
        SyncState.I.add(this);
        int syncedThisRun = 0; // fichiers effectivement traités, pour le bilan de fin
        SyncEngine.Result result = SyncEngine.Result.DONE;
        int passes = 0;
        int waits = 0;
        try {
            // The loop ends on stop, on the pass cap or on one of the breaks below. result keeps
            // the last engine outcome for the finally block.
            while (passes < MAX_PASSES && !stopped) {
                result = SyncEngine.run(this, () -> stopped);
                // waits is never reset, so the 120 limit (about 10 minutes of sleep) covers the
                // whole run, and BUSY results do not use up passes.
                if (result == SyncEngine.Result.BUSY) {
                    // Un autre passage tient le verrou : on réessaie toutes les 5 s, au plus 120 fois.
                    if (++waits > 120) break;
                    // An interrupt ends the loop with result still BUSY, which the finally block
                    // treats as a reason to retry unless stopped.
                    try { Thread.sleep(5000); } catch (InterruptedException e) { break; }
                    continue;
                }
                passes++;
                // Any outcome other than DONE ends the run, and the finally block picks a retry
                // from it.
                if (result != SyncEngine.Result.DONE) break;
                int total = SyncState.I.total;
                // total comes from the shared state the engine filled during this pass; 0 means it
                // found nothing to process.
                if (total == 0) break;
                // Adds the pass total rather than SyncState.done, so the summary counts the files
                // each pass set out to handle.
                syncedThisRun += total;
                // Re-checks the database after each pass: if 10 files were handled and 3 new ones
                // arrived meanwhile, another pass runs, up to MAX_PASSES.
                if (SyncEngine.pendingCount(this) == 0) break;
                // sinon : de nouveaux fichiers sont arrivés entre-temps, on relance.
            }
        } finally {
            // Removing the listener before stopForeground means progress posts still queued on the
            // main thread no longer reach onSyncState, which would otherwise put the progress
            // notification back.
            SyncState.I.remove(this);
            releaseLocks();
            active = false;
            // A user stop never reschedules. Otherwise WAIT_WIFI waits 15 minutes, and RETRY and
            // BUSY wait 2 minutes, as does a clean run that leaves files pending: a start that came
            // after the loop's last check saw this worker alive and started none.
            boolean retry = !stopped && (result == SyncEngine.Result.RETRY
                    || result == SyncEngine.Result.WAIT_WIFI || result == SyncEngine.Result.BUSY
                    || (result == SyncEngine.Result.DONE && SyncEngine.pendingCount(this) > 0));
            if (retry) {
                long delay = result == SyncEngine.Result.WAIT_WIFI ? 15 * 60_000L : 120_000L;
                Scheduler.scheduleRetry(this, delay);
            }
            // Removes the progress notification before the summary is posted under its own id.
            stopForeground(STOP_FOREGROUND_REMOVE);
            // Bilan seulement après un passage complet (DONE) où des fichiers ont été traités.
            if (syncedThisRun > 0 && result == SyncEngine.Result.DONE && !stopped) {
                notifyDone(syncedThisRun);
            }
            AlbumWidget.updateAll(this);
            // onDestroy then repeats the release steps. The repeat does nothing because
            // releaseLocks cleared the fields.
            stopSelf();
        }
    }

    /**
     * Each lock is optional: if creating or acquiring it fails, its field is null and the queue
     * runs without it.
     */
    private void acquireLocks() {
        try {
            // Wakelock PARTIEL : CPU allumé même écran éteint.
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ixtedor:queue");
            // Not reference counted, so one release() frees it however many acquires happened.
            wake.setReferenceCounted(false);
            // With a timeout, the system releases the CPU lock by itself even if the finally block
            // never runs.
            wake.acquire(6 * 3600 * 1000L); // tenu au plus 6 h
        } catch (RuntimeException e) {
            wake = null;
        }
        try {
            // Wi-Fi reste à plein régime écran éteint.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ixtedor:queue");
                wifi.setReferenceCounted(false);
                wifi.acquire();
            }
        } catch (RuntimeException e) {
            wifi = null;
        }
    }

    /**
     * Checks isHeld first and swallows runtime errors, so the second call from onDestroy after the
     * worker's finally does nothing. The fields are cleared either way.
     */
    private void releaseLocks() {
        try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (RuntimeException ignored) { }
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (RuntimeException ignored) { }
        wifi = null;
        wake = null;
    }

    @Override // Android 15+ : le quota de premier plan est dépassé
    public void onTimeout(int startId) {
        stopped = true;
        Scheduler.scheduleRetry(this, 60_000L);
    }

    @Override
    public void onTimeout(int startId, int fgServiceType) {
        onTimeout(startId);
    }

    @Override
    public void onDestroy() {
        // Raising stopped lets a worker that is still running end at its next check.
        stopped = true;
        releaseLocks(); // filet de sécurité
        active = false;
        super.onDestroy();
    }

    @Override
    public void onSyncState(SyncState s) {
        // Ignores updates once the engine reports it is no longer running.
        if (!s.running) return;
        AlbumWidget.onProgress(this, s);

        long now = System.currentTimeMillis();
        boolean changed = s.done != lastDone || s.total != lastTotal;
        // If done and total are unchanged, updates within 1 s of the last notification are
        // dropped; a change in either is shown at once.
        if (!changed && now - lastNotify < 1_000) return; // throttle notif
        lastNotify = now;
        lastDone = s.done;
        lastTotal = s.total;

        if (s.total > 0) {
            // Shows the 1-based index of the file in progress, capped at total: done=3 of total=10
            // shows 4 / 10, and done=10 stays at 10 / 10.
            String title = S.t(R.string.s_sauvegarde_ixtedor_en_cours) + Math.min(s.done + 1, s.total) + " / " + s.total
                    + S.t(R.string.s_fichiers);
            // Falls back to the general message when no file name is set; the percentage is only
            // appended above 0.
            String text = s.currentName.isEmpty() ? s.message
                    : s.currentName + (s.currentPct > 0 ? " · " + s.currentPct + " %" : "");
            nm.notify(NOTIF_ID, build(title, text, s.overallPct(), false));
        } else {
            // Tant que total == 0 (préparation), progression indéterminée.
            nm.notify(NOTIF_ID, build(S.t(R.string.s_sauvegarde_ixtedor), s.message, 0, true));
        }
    }

    private Notification build(String title, String text, int pct, boolean indeterminate) {
        // Request codes 0 and 1 keep the open and stop intents distinct.
        PendingIntent openApp = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, SyncService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce keeps frequent progress updates silent. The Pause action sends
        // ACTION_STOP, so pausing ends the queue.
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setProgress(100, pct, indeterminate)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setVisibility(Notification.VISIBILITY_PUBLIC) // visible aussi sur l'écran verrouillé
                .setContentIntent(openApp)
                .addAction(new Notification.Action.Builder(
                        null, S.t(R.string.s_mettre_en_pause), stop).build());
        if (text != null && !text.isEmpty()) b.setContentText(text); // pas de texte vide
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and later, asks the system to show the foreground notification without its
            // usual delay.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /** Bilan distinct de la notif de progression. */
    private void notifyDone(int count) {
        // Request code 2 keeps this intent separate from the open-app intent in build(), which
        // uses code 0.
        PendingIntent openApp = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Posted on the done channel and auto-cancelled on tap, unlike the ongoing progress
        // notification. The wording is plural when count > 1.
        Notification n = new Notification.Builder(this, CHANNEL_DONE)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(S.t(R.string.s_sauvegarde_ixtedor_terminee))
                .setContentText(count + (count > 1 ? S.t(R.string.s_fichiers_traites)
                        : S.t(R.string.s_fichier_traite)) + S.t(R.string.s_tout_est_a_jour))
                .setAutoCancel(true)
                .setContentIntent(openApp)
                .build();
        nm.notify(NOTIF_DONE, n);
    }

    @Override
    public IBinder onBind(Intent i) {
        // Start-only service; binding returns nothing.
        return null;
    }
}
