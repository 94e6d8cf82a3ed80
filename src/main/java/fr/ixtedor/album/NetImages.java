/*
 * Loads remote images into bitmaps for display, with two cache layers: an in-memory LruCache keyed
 * by caller-supplied keys, and a folder of downloaded originals under the app cache. load answers
 * a memory hit at once; otherwise it shows a placeholder and runs fetch on the four-thread pool.
 * fetch downloads each original to disk only once, then decodeFile subsamples it to the requested
 * size. Each target's boundKey is checked before the work starts and again on the main thread
 * before delivery, so a recycled view never receives another key's bitmap.
 */
package fr.ixtedor.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Chargement d'images HTTPS via HttpURLConnection. Pool de 4 threads, cache
 *  mémoire LRU ~1/7 de la mémoire maximale, cache disque dans le répertoire de
 *  cache de l'app, décodage sous-échantillonné. */
final class NetImages {

    /** Une cible d'affichage : vérifie que l'écran n'a pas été recyclé, reçoit le
     *  bitmap (ou null pour le placeholder). */
    interface Target {
        String boundKey();
        void setBitmap(Bitmap b);
    }

    /**
     * Created lazily by get under the class lock. It holds only the application context, so no
     * Activity is retained.
     */
    private static NetImages INSTANCE;

    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;
    private final File dir;

    static synchronized NetImages get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new NetImages(ctx.getApplicationContext());
        return INSTANCE;
    }

    private NetImages(Context ctx) {
        // The budget is in kilobytes because sizeOf returns kilobytes. For example, a 256 MB heap
        // limit gives 262144 / 7 = 37449 KB.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 7);
        cache = new LruCache<String, Bitmap>(kb) {
            @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
        };
        dir = new File(ctx.getCacheDir(), "ixtedor_images");
        if (!dir.isDirectory()) dir.mkdirs();
    }

    /** Télécharge (ou sert depuis le cache) l'image `url` pour cette clé, la décode
     *  dans la résolution demandée par la vue (reqSize px), puis la remet à `target`
     *  si elle est toujours affichée. */
    void load(final String key, final String url, final Target target, final int reqSize) {
        // A null key or url resets the target to the placeholder and starts no download.
        if (key == null || url == null) { target.setBitmap(null); return; }
        Bitmap hit = cache.get(key);
        if (hit != null) { target.setBitmap(hit); return; }
        target.setBitmap(null); // placeholder pendant le chargement
        pool.execute(() -> {
            // The view may have been rebound while this task waited in the pool queue; skipping
            // here avoids a wasted download.
            if (!key.equals(target.boundKey())) return;
            final Bitmap bmp = fetch(key, url, reqSize);
            if (bmp == null) return;
            // The bitmap is cached before it is posted, so a later load for the same key hits
            // memory even if this target has moved on. It is stored at this call's reqSize,
            // whatever size later callers ask for.
            cache.put(key, bmp);
            main.post(() -> { if (key.equals(target.boundKey())) target.setBitmap(bmp); });
        });
    }

    /** Télécharge (ou sert depuis le disque) l'original, l'écrit dans le cache, le
     *  décode au format demandé. Bloquant (à appeler hors thread UI). */
    Bitmap fetch(String key, String url, int reqSize) {
        // Every character outside letters, digits, underscore, dot and dash becomes an underscore,
        // so the key "12/a b" maps to "12_a_b.img".
        File f = new File(dir, key.replaceAll("[^A-Za-z0-9_.-]", "_") + ".img");
        try {
            if (!f.isFile() || f.length() == 0) {                  // pas encore sur le téléphone
                byte[] bytes = download(url, 40 * 1024 * 1024);
                // The bytes are written to this thread's own .tmp file and then renamed, so an
                // interrupted write, or another thread fetching the same key, never leaves a
                // partial .img that the length check would accept.
                File tmp = new File(dir, f.getName() + "." + Thread.currentThread().getId()
                        + ".tmp");                                 // fichier d'origine, gardé
                try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(bytes); }
                // If the rename fails, the temp file is removed, decodeFile finds no file, and its
                // outWidth check returns null.
                if (!tmp.renameTo(f)) tmp.delete();
            }
            return decodeFile(f, reqSize);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** Bitmap déjà en mémoire pour cette clé (null sinon). */
    Bitmap memory(String key) {
        return key == null ? null : cache.get(key);
    }

    /** Vide le cache mémoire et supprime les fichiers disque préfixés par cet
     *  identifiant. */
    void forget(long mediaId) {
        cache.evictAll();
        File[] files = dir.listFiles();
        if (files != null) for (File x : files)
            if (x.getName().startsWith(mediaId + "_")) x.delete();
    }

    /** Décode un fichier image en limitant la taille (économie RAM). */
    static Bitmap decodeFile(File f, int reqSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        if (o.outWidth <= 0) return null;
        int sample = 1, dim = Math.max(o.outWidth, o.outHeight);
        while (dim / (sample * 2) >= reqSize) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o);
    }

    /** Télécharge l'URL en mémoire, plafonné à maxBytes. */
    static byte[] download(String url, int maxBytes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "IxtedorAlbum-Android/1.19.0");
        int code = c.getResponseCode();
        // Any status other than 200 becomes an IOException, which fetch turns into null.
        if (code != 200) { c.disconnect(); throw new IOException("HTTP " + code); }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536]; int n;
            // The cap is checked after each chunk, so up to one extra 64 KB buffer beyond maxBytes
            // may be held before the throw.
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > maxBytes) throw new IOException(S.t(R.string.s_fichier_trop_volumineux)); }
            return out.toByteArray();
        } finally { c.disconnect(); }
    }
}
