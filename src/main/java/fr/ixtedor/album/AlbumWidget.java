/*
 * Keeps every placed copy of the backup widget in step with the sync. System callbacks, size
 * changes and the backup button all lead to updateAll. updateAll works off the main thread and
 * shows either live progress or a status line. That status comes from the token, photo access and
 * the pending count. During a sync, onProgress renders the running view, throttled through the
 * shared lastPush timestamp. push builds one RemoteViews per widget id from its WStyle settings,
 * wires the click targets and hands the result to Trial.push.
 */
package fr.ixtedor.album;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Widget d'accueil : état de la sauvegarde, progression et un bouton « Sauvegarder
 * maintenant » qui lance la synchro.
 */
public class AlbumWidget extends AppWidgetProvider {

    /**
     * Custom action carried by the backup button's broadcast; onReceive ignores every other action
     * once the base class has dispatched it.
     */
    static final String ACTION_BACKUP = "fr.ixtedor.album.widget.BACKUP";
    /**
     * Millisecond timestamp of the last progress render; only onProgress reads and writes it, to
     * throttle redraws.
     */
    private static volatile long lastPush = 0;

    /**
     * Redraws all instances rather than only the ids passed in, because push re-reads the id list
     * itself.
     */
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { updateAll(ctx); }

    /** Suppression d'un widget : purge ses préférences de style. */
    @Override public void onDeleted(Context ctx, int[] ids) { WStyle.forget(ctx, ids); }

    /** Changement de taille/redimensionnement : reprojeter (gabarit + tailles) immédiatement. */
    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
                                                    int id, Bundle newOptions) {
        // push reads each widget's new size through WStyle.sizeDp, so a full redraw is enough to
        // switch layout after a resize.
        updateAll(ctx);
    }

    @Override public void onReceive(Context ctx, Intent i) {
        // The base class dispatches the standard widget broadcasts to the overrides above; the
        // custom action then falls through to the code below.
        super.onReceive(ctx, i);
        if (!ACTION_BACKUP.equals(i.getAction())) return;
        Prefs p = new Prefs(ctx);
        // Without a token no sync starts; the redraw makes the button open settings instead (see
        // push).
        if (!p.hasToken()) { updateAll(ctx); return; }
        // Démarre le service de synchro s'il ne tourne pas ; en cas d'échec, nouvel essai planifié.
        if (!SyncService.isActive() && !SyncService.start(ctx)) Scheduler.scheduleRetry(ctx, 1000);
        // Shows the busy state at once with pct 0, which push renders as an indeterminate bar
        // until onProgress supplies real numbers.
        push(ctx, S.t(R.string.s_sauvegarde_lancee), null, true, 0);
    }

    /** Rafraîchissement complet (état de connexion + médiathèque), calculé dans un thread dédié. */
    static void updateAll(Context ctx) {
        // Uses the application context because the worker thread can outlive the receiver's
        // context.
        final Context app = ctx.getApplicationContext();
        // With no widget placed, no thread is started.
        if (ids(app).length == 0) return;
        new Thread(() -> {
            SyncState st = SyncState.I;
            // While a sync runs, the progress view takes precedence over the computed status.
            if (st.running) { pushRunning(app, st); return; }
            Prefs p = new Prefs(app);
            // warn starts true so the missing-token and missing-permission branches both render in
            // the alert colour; only the normal path clears it.
            String status; boolean warn = true;
            if (!p.hasToken()) {
                status = S.t(R.string.s_connectez_l_application);
            } else if (!MediaRepo.canRead(app)) {
                status = S.t(R.string.s_autorisez_l_acces_aux_photos);
            } else {
                int pending = SyncEngine.pendingCount(app);
                status = pending == 0 ? S.t(R.string.s_sauvegarde_a_jour)
                        : pending + S.t(pending > 1 ? R.string.s_medias_en_attente : R.string.s_media_en_attente);
                warn = false;
            }
            // pct -1 makes push use the warning colour and icon, while 0 keeps the normal colour;
            // busy is false, so no bar is shown.
            push(app, status, lastLine(p), false, warn ? -1 : 0);
        }, "ixtedor-album-widget").start();
    }

    /** Mise à jour pendant la synchro. */
    static void onProgress(Context ctx, SyncState st) {
        long now = System.currentTimeMillis();
        // Example: pushes at t=0 and t=1500 ms → the second is dropped; t=2100 renders. Dropped
        // updates are never replayed.
        if (now - lastPush < 2000) return;   // ≤ 1 mise à jour / 2 s
        lastPush = now;
        pushRunning(ctx.getApplicationContext(), st);
    }

    private static void pushRunning(Context app, SyncState st) {
        // done counts finished items, so the current item is done+1, capped at total: done 4,
        // total 10 → "5 / 10"; done 10, total 10 → "10 / 10". total 0 falls back to the generic
        // in-progress text.
        String status = st.total > 0
                ? S.t(R.string.s_sauvegarde) + Math.min(st.done + 1, st.total) + " / " + st.total
                : S.t(R.string.s_sauvegarde_en_cours);
        // The subtitle is the current file name, or the last-sync line when the name is empty;
        // currentName must not be null.
        push(app, status, st.currentName.isEmpty() ? lastLine(new Prefs(app)) : st.currentName,
                true, st.overallPct());
    }

    private static String lastLine(Prefs p) {
        long last = p.lastSyncMs();
        // A value of 0 or less means no backup has ever completed.
        return last > 0 ? S.t(R.string.s_derniere_sauvegarde) + Ui.dateTime(last)
                : S.t(R.string.s_aucune_sauvegarde_complete_pour_le);
    }

    private static int[] ids(Context ctx) {
        // Returns every placed instance of this provider; the array is empty when none exist.
        return AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, AlbumWidget.class));
    }

    /**
     * busy shows the progress bar and the "in progress" button text; pct < 0 marks an alert,
     * otherwise it is a percentage.
     */
    private static void push(Context ctx, String status, String sub, boolean busy, int pct) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        for (int id : ids(ctx)) {
            // Densité d'affichage : 0 = compact, 1 = résumé, 3 = agrandi.
            int density = WStyle.density(ctx, id);
            int[] wd = WStyle.sizeDp(ctx, id);   // hauteur connue → gabarit adapté
            // Example: a size of {250, 80} selects the small layout, and every title, icon and
            // progress step guarded by tall is skipped.
            boolean tall = wd[1] >= 100;         // hauteur ≥ 100 dp : gabarit « grand »
            boolean compact = density == WStyle.MICRO;
            // Density values other than 0, 1 and 3 set none of these flags and get the default
            // sizing.
            boolean summary = density == WStyle.COMPACT;   // version résumée : titre masqué
            boolean bigger = density == WStyle.RICH;       // affichage un peu plus grand
            RemoteViews v = new RemoteViews(ctx.getPackageName(),
                    tall ? R.layout.widget_album : R.layout.widget_album_small);
            WStyle s = WStyle.of(ctx, id);
            s.frame(v);
            s.muteds(v, R.id.w_last, R.id.pbw_gear);
            if (tall) {
                s.muteds(v, R.id.w_title);
                s.chips(v, R.id.w_icon);
            }
            s.buttons(v, R.id.w_backup);
            int pad = Ui.dp(ctx, compact ? 4f : 12f);
            v.setViewPadding(R.id.w_open, pad, pad, pad, pad);
            // Mode compact : bouton « Sauvegarder » masqué.
            WStyle.show(v, R.id.w_backup, !compact);
            if (tall) WStyle.show(v, R.id.w_title, !summary && !compact);
            // Text size in sp: bigger gives 18 and takes precedence over compact at 12; otherwise
            // 15 for tall and 14 for small.
            WStyle.sizeSp(v, R.id.w_status, bigger ? 18 : compact ? 12 : (tall ? 15 : 14));
            v.setTextViewText(R.id.w_status, status);
            // Couleur d'alerte si en erreur (pct < 0), couleur du mode sinon.
            v.setTextColor(R.id.w_status, pct < 0 ? s.warn : s.text);
            v.setTextViewText(R.id.w_last, sub == null ? "" : sub);
            // The subtitle is hidden when it is null, empty or the widget is compact.
            v.setViewVisibility(R.id.w_last, (sub == null || sub.isEmpty() || compact) ? View.GONE : View.VISIBLE);
            if (tall) {
                v.setViewVisibility(R.id.w_progress, busy ? View.VISIBLE : View.GONE);
                // Maximum is 100 and negative pct is clamped to 0; the bar is indeterminate while
                // busy with pct ≤ 0, e.g. right after the button press.
                v.setProgressBar(R.id.w_progress, 100, Math.max(0, pct), busy && pct <= 0);
                // Chooses one of three glyphs: busy, alert when pct < 0, or idle.
                v.setTextViewText(R.id.w_icon, busy ? "\u23f3" : (pct < 0 ? "\u26a0\ufe0f" : "\u2601\ufe0f"));
            }
            v.setTextViewText(R.id.w_backup, S.t(busy
                    ? (tall ? R.string.s_sauvegarde_en_cours : R.string.s_en_cours)
                    : (tall ? R.string.s_sauvegarder_maintenant : R.string.s_sauvegarder)));
            // Bouton : lance la sauvegarde si l'appli est connectée, sinon ouvre les réglages.
            PendingIntent open = new Prefs(ctx).hasToken()
                    ? PendingIntent.getBroadcast(ctx, 1,
                        new Intent(ctx, AlbumWidget.class).setAction(ACTION_BACKUP),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getActivity(ctx, 3,
                        new Intent(ctx, SettingsActivity.class).putExtra("open", 0), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The token is re-read for each id; request codes 1 and 3 are shared by all widgets,
            // since these intents do not depend on the id.
            v.setOnClickPendingIntent(R.id.w_backup, open);
            // Clic sur la zone générique : 1 = même action que le bouton, 2 = réglages,
            // accueil sinon.
            int click = WStyle.click(ctx, id);
            // Values come from WStyle.click: 1 reuses the button's action, 2 opens settings, and
            // anything else opens MainActivity.
            PendingIntent body;
            if (click == 1) {
                body = open;
            } else if (click == 2) {
                // A per-widget request code keeps each widget's intent distinct: id 7 gives 74
                // here and 72 for the home screen.
                body = PendingIntent.getActivity(ctx, id * 10 + 4,
                        new Intent(ctx, SettingsActivity.class).putExtra("open", 0),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                body = PendingIntent.getActivity(ctx, id * 10 + 2,
                        new Intent(ctx, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            v.setOnClickPendingIntent(R.id.w_open, body);
            // Engrenage : écran de personnalisation du widget.
            v.setOnClickPendingIntent(R.id.pbw_gear, WidgetConfigure.pending(ctx, id));
            // The final render goes through Trial.push with the manager and id; this method never
            // calls updateAppWidget itself.
            Trial.push(ctx, mgr, id, v);
        }
    }
}
