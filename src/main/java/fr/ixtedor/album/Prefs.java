/*
 * Wraps one private SharedPreferences file holding sync settings and an access token stored
 * encrypted. token and setToken pass through AES-GCM with a 256-bit key that is generated once in
 * the Android Keystore under KEY_ALIAS and reused afterwards. The stored form is the Base64 IV, a
 * colon, then the Base64 ciphertext with its tag. Getters supply defaults when a key is absent.
 * The new-only mode spans three keys (new_only, since_ms, mode_default), which the first-run,
 * refresh and setter methods update together. The host and API URL are constants and are never
 * stored.
 */
package fr.ixtedor.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Réglages persistés. Le JETON (clé privée d'accès, pbm_…) est chiffré au repos via
 *  le Android Keystore. Le serveur est fixe : pas de saisie d'URL arbitraire. */
public final class Prefs {

    private static final String KEY_ALIAS = "ixtedor_album_secret";
    /**
     * Backed by the application context, so holding a Prefs does not keep an Activity alive.
     */
    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences("ixtedor_album", Context.MODE_PRIVATE);
    }

    /** Serveur fixe de l'app. */
    public static final String SERVER_URL = "https://photos-sync.example";
    public static final String HOST_PROD = "photos-sync.example";
    /** Dossiers sources de photos sélectionnables. */
    public static final String FOLDER_CAMERA = "camera";
    public static final String FOLDER_PICTURES = "pictures";
    public static final String FOLDER_WHATSAPP = "whatsapp";
    // Cibles de partage d'un envoi
    public static final String SHARE_PRIVATE = "private";   // juste moi
    public static final String SHARE_COUPLE  = "couple";    // les deux
    public static final String SHARE_FOYER   = "foyer";     // tout le foyer

    /** Hôte du serveur. */
    public String host() {
        return HOST_PROD;
    }

    /** URL complète du point d'API. */
    public String apiUrl() {
        return SERVER_URL + "/medias/api_mobile_sync.php";
    }

    /** Supprime les anciens réglages de serveur configurable (hôte, identifiants),
     *  s'ils existent. À appeler au démarrage. */
    public void forgetLegacyServer() {
        // Checking first means nothing is written in the common case; all three legacy keys are
        // removed together.
        if (sp.contains("host") || sp.contains("basic_user") || sp.contains("basic_pass_enc"))
            sp.edit().remove("host").remove("basic_user").remove("basic_pass_enc").apply();
    }

    /** Jeton (clé privée) — stocké chiffré. */
    public String token() { return decrypt(sp.getString("token_enc", null)); }
    /**
     * A null or empty token, or a failed encryption, makes encrypt return null. Putting null
     * removes the key, so token() then returns null.
     */
    public void setToken(String token) { sp.edit().putString("token_enc", encrypt(token)).apply(); }
    /**
     * A stored value that fails to decrypt reads as null, so hasToken is false. A decrypted token
     * must also start with "pbm_" to count.
     */
    public boolean hasToken() { String t = token(); return t != null && t.startsWith("pbm_"); }

    /** Cible de partage des envois automatiques : private|couple|foyer. */
    public String share() { String s = sp.getString("share", SHARE_PRIVATE); return (SHARE_COUPLE.equals(s) || SHARE_FOYER.equals(s)) ? s : SHARE_PRIVATE; }
    /**
     * Any string is stored here; the filtering happens only on read.
     */
    public void setShare(String s) { sp.edit().putString("share", s).apply(); }

    /** Cibles de partage proposées au choix à l'envoi. « private » par défaut et
     *  toujours ajouté à l'enregistrement. */
    public java.util.Set<String> shareOptions() {
        java.util.Set<String> o = new java.util.HashSet<String>();
        o.add(SHARE_PRIVATE);
        // The result is copied because the set returned by getStringSet must not be modified by
        // callers.
        return new java.util.HashSet<String>(sp.getStringSet("share_options", o));
    }
    public void setShareOptions(java.util.Set<String> o) {
        // Private is added to the caller's own set before it is copied, so the passed set is
        // changed as well.
        o.add(SHARE_PRIVATE);
        sp.edit().putStringSet("share_options", new java.util.HashSet<String>(o)).apply();
    }

    /** Libellé du compte (renvoyé au jumelage, affiché). */
    public String accountName() { return sp.getString("account", ""); }
    public void setAccountName(String n) { sp.edit().putString("account", n).apply(); }

    /** Dossiers à synchroniser (sous-ensemble de camera/pictures/whatsapp). */
    public java.util.Set<String> folders() {
        java.util.Set<String> d = new java.util.HashSet<String>();
        d.add(FOLDER_CAMERA);
        // Camera is the default only when nothing was ever saved; a saved empty set stays empty.
        return new java.util.HashSet<String>(sp.getStringSet("folders", d));
    }
    public void setFolders(java.util.Set<String> f) { sp.edit().putStringSet("folders", new java.util.HashSet<String>(f)).apply(); }

    /** Sauvegarde EN TEMPS RÉEL vs manuel. Défaut : ON. */
    public boolean liveBackup() { return sp.getBoolean("live", true); }
    public void setLiveBackup(boolean v) { sp.edit().putBoolean("live", v).apply(); }

    /** Mode « nouveautés seules » : ne sauvegarde que les photos prises après un
     *  seuil (pas tout l'historique). */
    public boolean newOnly() {
        return sp.getBoolean("new_only", false);
    }
    public long sinceMs() {
        return sp.getLong("since_ms", 0L);
    }
    /** Défaut au premier lancement : « nouveautés depuis aujourd'hui », marqué comme
     *  défaut tant qu'aucun choix explicite n'est fait. Sans effet si déjà réglé. */
    public void applyFirstRunDefault() {
        // If new_only is present, a default or explicit choice already exists, so later launches
        // change nothing.
        if (sp.contains("new_only")) return;
        sp.edit().putBoolean("new_only", true).putLong("since_ms", startOfToday())
          .putBoolean("mode_default", true).apply();
    }
    /** Si le mode vient encore du défaut, recale le seuil sur le début du jour et
     *  gèle le défaut. */
    public void refreshFirstRunSince() {
        // Acts only while both mode_default and new_only are true. It moves since_ms to today's
        // midnight once and clears mode_default, so later calls do nothing.
        if (sp.getBoolean("mode_default", false) && sp.getBoolean("new_only", false))
            sp.edit().putLong("since_ms", startOfToday()).putBoolean("mode_default", false).apply();
    }
    private static long startOfToday() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, so "today" starts at local
        // midnight.
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    public void setNewOnly(boolean v) {
        // The flag is cleared in its own edit before the main one; both use apply.
        sp.edit().putBoolean("mode_default", false).apply();   // un choix explicite gèle le défaut
        SharedPreferences.Editor e = sp.edit().putBoolean("new_only", v);
        // Activer le mode fixe le seuil à MAINTENANT s'il n'y en a pas encore ;
        // désactiver remet le seuil à 0 = historique complet.
        if (v && sp.getLong("since_ms", 0) == 0L) e.putLong("since_ms", System.currentTimeMillis());
        if (!v) e.putLong("since_ms", 0L);
        e.apply();
    }

    /** Ne synchroniser qu'en Wi-Fi (vs aussi en données mobiles). Défaut : ON. */
    public boolean wifiOnly() { return sp.getBoolean("wifi_only", true); }
    public void setWifiOnly(boolean v) { sp.edit().putBoolean("wifi_only", v).apply(); }

    /** Tri automatique local. Défaut : ON. */
    public boolean classify() { return sp.getBoolean("classify", true); }
    public void setClassify(boolean v) { sp.edit().putBoolean("classify", v).apply(); }
    /** Reprise AUTOMATIQUE de la sauvegarde au lancement (sinon : bouton manuel). Défaut ON. */
    public boolean autoResume() { return sp.getBoolean("auto_resume", true); }
    public void setAutoResume(boolean v) { sp.edit().putBoolean("auto_resume", v).apply(); }

    /** Horodatage (ms) de la dernière sauvegarde terminée. */
    public long lastSyncMs() { return sp.getLong("last_sync", 0); }
    public void setLastSyncMs(long t) { sp.edit().putLong("last_sync", t).apply(); }

    // ---------- chiffrement au repos (Android Keystore) ----------

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null stream before its aliases can be read.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        // The key is generated on first use only; later calls find it by alias, and it is used
        // through the Keystore.
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    private static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a new one on every call, and it is read
            // back with getIV.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV(), ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps each part on one line. The colon is not in the Base64 alphabet, so
            // decrypt's split on the first colon separates the IV cleanly.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }

    private static String decrypt(String packed) {
        // A value without a colon cannot have come from encrypt and reads as null.
        if (packed == null || !packed.contains(":")) return null;
        try {
            String[] p = packed.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length is used. A tampered value, or one encrypted under a different
            // key, fails in doFinal, and decrypt returns null.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }
}
