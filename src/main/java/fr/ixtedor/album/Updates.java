/*
 * Keeps the version the server announces in ping's `app` object (name, code, absolute url and
 * sha256) in the "update" preferences, or forgets it when the server announces none, and compares
 * it with the installed version code. AutoUpdate and Installer read the same preferences.
 */
package fr.ixtedor.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/** Version annoncée par le serveur, comparée à la version installée. */
final class Updates {
    private Updates() {}

    /** Préférences des mises à jour (version annoncée, réglage automatique). */
    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    /** Garde la version annoncée, ou l'oublie quand {@code app} est null. */
    static void store(Context c, JSONObject app) {
        SharedPreferences.Editor e = sp(c).edit();
        if (app == null) e.remove("name").remove("code").remove("url").remove("sha256");
        else e.putString("name", app.optString("version")).putInt("code", app.optInt("code"))
                .putString("url", app.optString("url")).putString("sha256", app.optString("sha256"));
        e.apply();
    }

    /** La version installée. */
    static PackageInfo installed(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Nom de la version annoncée si elle est plus récente que l'installée, sinon null. */
    static String newer(Context c) {
        return sp(c).getInt("code", 0) > installed(c).versionCode ? sp(c).getString("name", null) : null;
    }
}
