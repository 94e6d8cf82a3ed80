/*
 * Holds the application context used to read string resources and choose the interface locale, and
 * shows server warnings as toasts. init must run before t(), whose access to app has no null
 * check; warn quietly does nothing until then.
 */
package fr.ixtedor.album;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/** Langue de l'interface : la locale de l'appareil, si elle est prise en
 *  charge, sinon le français. */
final class S {
    private static Context app;
    private S() {}

    static void init(Context c) {
        // The application context is kept when there is one, so an Activity passed in is not held
        // by the static field.
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    /** Une chaîne issue du catalogue (locale de l'appareil). */
    static String t(int id) {
        return app.getString(id);
    }

    /** La langue de l'interface : celle de l'appareil si on la supporte. */
    static String lang() {
        return locale().getLanguage();
    }

    /**
     * Languages in the list keep the full device locale. Arabic gets a Gregorian calendar with
     * Latin digits, and any other language falls back to Locale.FRANCE; for example, a Japanese
     * device gets French.
     */
    static Locale locale() {
        Locale d = Locale.getDefault();
        String l = d.getLanguage();
        if (!"fr".equals(l) && !"en".equals(l) && !"de".equals(l) && !"es".equals(l)
         && !"it".equals(l) && !"nl".equals(l) && !"pt".equals(l) && !"tr".equals(l)
         && !"pl".equals(l) && !"ro".equals(l) && !"cs".equals(l) && !"sk".equals(l)
         && !"sv".equals(l) && !"uk".equals(l) && !"hu".equals(l) && !"da".equals(l)
         && !"hr".equals(l) && !"fi".equals(l)) {
            // Arabe : calendrier grégorien et chiffres latins.
            if ("ar".equals(l)) return Locale.forLanguageTag("ar-u-ca-gregory-nu-latn");
            return Locale.FRANCE;
        }
        return d;
    }

    /** Affiche l'avertissement non bloquant (« warning ») que le serveur a
     *  joint à une réponse. */
    static void warn(JSONObject j) {
        // Does nothing without a reply, before init, or when the warning is missing or blank.
        if (j == null || app == null) return;
        String w = j.optString("warning", "").trim();
        if (w.isEmpty()) return;
        // Posted to the main looper, so callers on worker threads can use it.
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(app, w, Toast.LENGTH_LONG).show());
    }
}
