/*
 * The update notification and the settings' update card. init creates the update channel and,
 * while automatic checking is on (the default), posts one notification per announced newer
 * version, remembered under "notified", which opens the settings. controls builds the card shown
 * under the settings' four cards: installed version, the newer version with its update button
 * (Installer) or the up-to-date text, and the automatic-checking switch.
 */
package fr.ixtedor.album;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

/** Mise à jour automatique : notification d'une nouvelle version et carte des réglages. */
final class AutoUpdate {
    static final String CHANNEL = "app_update";
    private static final int NOTIF_ID = 44;
    private AutoUpdate() {}

    /** Crée le canal, puis signale une fois la version plus récente annoncée. */
    static void init(Context c) {
        NotificationManager nm = Notifs.nm(c);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, S.t(R.string.au_notif_ch),
                NotificationManager.IMPORTANCE_DEFAULT));
        SharedPreferences p = Updates.sp(c);
        String name = Updates.newer(c);
        int code = p.getInt("code", 0);
        if (name == null || !p.getBoolean("auto", true) || p.getInt("notified", 0) == code) return;
        p.edit().putInt("notified", code).apply();
        PendingIntent open = PendingIntent.getActivity(c, 3,
                new Intent(c, SettingsActivity.class), PendingIntent.FLAG_IMMUTABLE);
        nm.notify(NOTIF_ID, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(S.t(R.string.s_nouvelle_version_disponible))
                .setContentText(S.t(R.string.au_notif_text) + name)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }

    /** Carte « Mises à jour » des réglages. */
    static View controls(Activity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(-1, -2038809, 16, a));
        card.setPadding(Ui.dp(a, 16), Ui.dp(a, 14), Ui.dp(a, 16), Ui.dp(a, 14));
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(Ui.text(a, S.t(R.string.au_title), 16, -14671580, true));
        card.addView(Ui.text(a, S.t(R.string.au_installed) + Updates.installed(a).versionName, 13, -10525848, false));
        String name = Updates.newer(a);
        if (name == null) {
            card.addView(Ui.text(a, S.t(R.string.au_none), 14, -14671580, false));
        } else {
            card.addView(Ui.text(a, S.t(R.string.s_nouvelle_version) + name, 14, 0xFF188038, true));
            Button b = Ui.button(a, S.t(R.string.s_mettre_a_jour), true);
            b.setOnClickListener(v -> Installer.start(a));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(a, 12);
            card.addView(b, lp);
        }
        Switch sw = new Switch(a);
        sw.setText(S.t(R.string.au_switch));
        sw.setTextSize(15);
        sw.setTextColor(-14671580);
        sw.setMinHeight(Ui.dp(a, 48));
        sw.setChecked(Updates.sp(a).getBoolean("auto", true));
        sw.setOnCheckedChangeListener((v, on) -> Updates.sp(a).edit().putBoolean("auto", on).apply());
        card.addView(sw);
        return card;
    }
}
