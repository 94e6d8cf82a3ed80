/*
 * What the tests driving the app's screens share: finding a view by the text a user reads on it
 * (or its content description), waiting a bounded time for work done on the app's threads while
 * the main looper runs, pairing an account of the stub server, and the SHA-256 a file is sent with.
 */
package fr.ixtedor.album;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/** Ce que l'utilisateur voit et attend à l'écran. */
final class Screen {
    private Screen() {}

    /** La première vue du type donné dont le texte ou la description contient part ; null : la première. */
    static <T extends View> T find(View v, Class<T> type, String part) {
        String s = (v instanceof TextView ? ((TextView) v).getText() : "") + "\n" + v.getContentDescription();
        if (type.isInstance(v) && (part == null || s.contains(part))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, part);
            if (t != null) return t;
        }
        return null;
    }

    static <T extends View> T find(Activity a, Class<T> type, String part) {
        return find(a.getWindow().getDecorView(), type, part);
    }

    /** Attend, dix secondes au plus, que la condition soit vraie, le fil principal tournant. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("still waiting", ok.getAsBoolean());
    }

    /** Jumelle le compte de ce code et garde son jeton ; renvoie l'Api de l'app. */
    static Api pair(Context c, String code) throws Exception {
        Prefs p = new Prefs(c);
        p.setToken(new Api(p.apiUrl(), null, null, null).pair(code, "test").getString("token"));
        return new Api(p);
    }

    /** L'empreinte SHA-256 de ces octets, en hexadécimal. */
    static String sha256(byte[] b) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
    }
}
