/*
 * Holds live sync progress in one process-wide instance whose volatile fields the worker writes
 * and listeners read. The worker updates fields and then calls publish(), which throttles and
 * posts one main-thread callback that hands the same object to every registered listener.
 * Listeners therefore read current values at run time, not a snapshot.
 */
package fr.ixtedor.album;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * État partagé de la synchro, mis à jour par le worker et lu par l'UI (activité + service).
 */
public final class SyncState {

    public static final SyncState I = new SyncState();

    public interface Listener {
        void onSyncState(SyncState s);
    }

    public volatile boolean running;
    public volatile int total;       // fichiers à traiter ce passage (0 = en préparation)
    public volatile int done;        // fichiers entièrement traités
    public volatile String currentName = "";
    public volatile int currentPct;  // progression du fichier en cours (0..100)
    public volatile String message = "";
    public volatile int version;
    public volatile boolean problem;

    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the main thread
     * iterates.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long lastPost;

    public void add(Listener l) { listeners.add(l); }

    public void remove(Listener l) { listeners.remove(l); }

    /** Publie sur le fil UI, throttlé (~160 ms) sauf si forcé. */
    public void publish(boolean force) {
        long now = System.currentTimeMillis();
        // Two unforced calls 100 ms apart post only the first. A forced call always posts and
        // restarts the 160 ms window.
        if (!force && now - lastPost < 160) return;
        lastPost = now;
        main.post(() -> {
            // Listeners are read when the post runs, so one removed in the meantime is no longer
            // called.
            for (Listener l : listeners) l.onSyncState(this);
        });
    }

    /** Progression globale 0..100 (0 tant que le total est inconnu). */
    public int overallPct() {
        if (total <= 0) return 0;
        // Counts the current file as a fraction of one: done=2, currentPct=50, total=4 gives
        // (200+50)/4 = 62. Long math avoids overflow, and the result is capped at 100.
        return (int) Math.min(100, (done * 100L + currentPct) / total);
    }
}
