/*
 * Downloads the announced version (Updates) on a worker thread into dir(), the folder ApkProvider
 * serves, with a progress dialog; checks its SHA-256 (a mismatch or a failed download removes the
 * file); then, when the app may install packages, opens the system installer on ApkProvider's
 * content URI with read permission granted, else offers the "unknown sources" setting.
 */
package fr.ixtedor.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Téléchargement, vérification et installation des mises à jour. */
final class Installer {
    private Installer() {}

    /** Dossier des .apk téléchargés, servi par ApkProvider. */
    static File dir(Context c) { return new File(c.getCacheDir(), "updates"); }

    /** Télécharge la version annoncée avec sa progression, vérifie son SHA-256, puis l'installe. */
    static void start(Activity a) {
        SharedPreferences p = Updates.sp(a);
        String url = p.getString("url", ""), sha = p.getString("sha256", "");
        File f = new File(dir(a), "ixtedor-album-" + p.getInt("code", 0) + ".apk");
        ProgressDialog d = new ProgressDialog(a);
        d.setTitle(S.t(R.string.upd_title));
        d.setMessage(S.t(R.string.upd_downloading));
        d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        d.setCancelable(false);
        d.show();
        Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int error = 0;
            try {
                dir(a).mkdirs();
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (c.getResponseCode() != 200) throw new IOException();
                long total = c.getContentLengthLong(), done = 0;
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        done += n;
                        int pct = total > 0 ? (int) (done * 100 / total) : 0;
                        h.post(() -> d.setProgress(pct));
                    }
                }
                if (!String.format("%064x", new BigInteger(1, md.digest())).equalsIgnoreCase(sha)) error = R.string.upd_invalid;
            } catch (Exception e) {
                error = R.string.upd_failed;
            }
            if (error != 0) f.delete();
            int err = error;
            h.post(() -> {
                d.dismiss();
                if (err != 0) box(a, err).show(); else install(a, f);
            });
        }).start();
    }

    /** Ouvre l'installeur du système sur le fichier, via ApkProvider. */
    private static void install(Activity a, File f) {
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            box(a, R.string.upd_perm_needed).setPositiveButton(S.t(R.string.s_reglages), (x, w) ->
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + a.getPackageName())))).show();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://fr.ixtedor.album.apk/" + f.getName()),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { a.startActivity(i); } catch (ActivityNotFoundException e) { box(a, R.string.upd_no_installer).show(); }
    }

    /** Message de mise à jour avec le bouton Fermer. */
    private static AlertDialog.Builder box(Activity a, int msg) {
        return new AlertDialog.Builder(a).setTitle(S.t(R.string.upd_title)).setMessage(S.t(msg))
                .setNegativeButton(S.t(R.string.upd_btn_close), null);
    }
}
