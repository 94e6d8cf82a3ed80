/*
 * Manages the two backup notification channels and works out whether notifications can actually
 * appear. ensureChannels removes the old channel and creates the progress and done channels.
 * visible checks, in order, the runtime permission, the app-wide switch and the progress channel's
 * importance; problem returns the message for the first of those checks that fails, with the
 * channel message as the fallback. fix and askOnceIfNeeded share the "notif_asked" flag in the
 * "ui" preferences and the request code REQ, so a first request goes through the system dialog and
 * later attempts through Settings.
 */
package fr.ixtedor.album;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** Gestion des notifications de sauvegarde : constantes, création/purge des canaux,
 *  et détection/correction des blocages (autorisation POST_NOTIFICATIONS refusée,
 *  canal masqué). Une notification de PROGRESSION pendant un envoi, et une
 *  notification de FIN distincte. */
final class Notifs {

    static final String PROGRESS = "sync_progress";   // progression pendant l'envoi (silencieuse)
    static final String DONE     = "sync_done";        // notification de fin
    private static final String OLD = "sync";          // ancien canal à purger
    /**
     * This request code is passed to requestPermissions, and the Activity's result callback has to
     * compare against it.
     */
    static final int REQ = 61;

    private Notifs() {}

    static NotificationManager nm(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Crée les canaux et purge l'ancien canal. */
    static void ensureChannels(Context ctx) {
        NotificationManager m = nm(ctx);
        // Ancien canal : supprimé s'il existe, puis création des nôtres.
        if (m.getNotificationChannel(OLD) != null) m.deleteNotificationChannel(OLD);
        // Creating a channel id that already exists keeps the importance and sound the user chose,
        // which is why visible can call ensureChannels on every check.
        NotificationChannel progress = new NotificationChannel(PROGRESS, S.t(R.string.s_sauvegarde_en_cours_2), NotificationManager.IMPORTANCE_DEFAULT);
        // notification d'état : silencieuse, sans son ni vibreur.
        progress.setDescription(S.t(R.string.s_progression_de_l_envoi_des));
        progress.setSound(null, null);
        progress.enableVibration(false);
        progress.setShowBadge(false);
        progress.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        m.createNotificationChannel(progress);
        // Fin de session : notification distincte, importance basse.
        NotificationChannel done = new NotificationChannel(DONE, S.t(R.string.s_sauvegarde_terminee), NotificationManager.IMPORTANCE_LOW);
        done.setShowBadge(false);
        m.createNotificationChannel(done);
    }

    /** L'autorisation POST_NOTIFICATIONS (Android 13+) manque. */
    static boolean permissionMissing(Context ctx) {
        // Below API 33 this permission does not exist, so it is never reported as missing there.
        return Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED;
    }

    /** Les notifications peuvent s'afficher pour de vrai : autorisation accordée,
     *  notifications activées ET canal de progression non masqué (importance ≠ NONE). */
    static boolean visible(Context ctx) {
        if (permissionMissing(ctx)) return false;
        NotificationManager m = nm(ctx);
        if (!m.areNotificationsEnabled()) return false;
        // Recreating the channels here means a deleted progress channel exists again before its
        // importance is read. A null channel still counts as visible.
        ensureChannels(ctx);   // le canal existe (auto-réparation sur appel)
        NotificationChannel c = m.getNotificationChannel(PROGRESS);
        // Only IMPORTANCE_NONE on the progress channel counts as hidden; the done channel is not
        // checked.
        if (c != null && c.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        return true;
    }

    /** Explication du blocage, pour l'affichage du statut. */
    static String problem(Context ctx) {
        if (permissionMissing(ctx))
            return S.t(R.string.s_notifications_non_autorisees_la_prog);
        if (!nm(ctx).areNotificationsEnabled())
            return S.t(R.string.s_notifications_de_ixtedor_album_desa);
        // Reached only when the permission is granted and notifications are enabled, which leaves
        // the channel as the cause.
        return S.t(R.string.s_le_canal_sauvegarde_en_cours);
    }

    /** À appeler depuis une action utilisateur (bouton) : demande l'autorisation si
     *  possible, sinon ouvre les réglages qui permettent d'autoriser. */
    static void fix(Activity act) {
        if (permissionMissing(act)) {
            SharedPreferences ui = act.getSharedPreferences("ui", Context.MODE_PRIVATE);
            boolean asked = ui.getBoolean("notif_asked", false);
            // The request goes out again if it was never made, or if the system says a rationale
            // should be shown (declined once, not permanently). Once the flag is set and no
            // rationale is due, the dialog would not appear, so the code falls through to
            // Settings.
            if (!asked || act.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                ui.edit().putBoolean("notif_asked", true).apply();
                act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ);
                return;
            }
        }
        // autorisation déjà donnée ou refus définitif → écran de réglages (canal précis si possible)
        Intent intent;
        // The per-channel screen is used only when the app may post at all; otherwise the app-wide
        // notification screen opens.
        if (!permissionMissing(act) && nm(act).areNotificationsEnabled())
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, PROGRESS);
        else
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
        try { act.startActivity(intent); }
        catch (RuntimeException e) {
            // Fallback when no activity handles the chosen settings action: the app details screen
            // opens via the package URI.
            act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + act.getPackageName())));
        }
    }

    /** Demande l'autorisation une seule fois. */
    static void askOnceIfNeeded(Activity act) {
        if (!permissionMissing(act)) return;
        SharedPreferences ui = act.getSharedPreferences("ui", Context.MODE_PRIVATE);
        // Unlike fix, this never asks again once the flag is set, even when a rationale would now
        // be shown.
        if (ui.getBoolean("notif_asked", false)) return;
        ui.edit().putBoolean("notif_asked", true).apply();
        act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ);
    }
}
