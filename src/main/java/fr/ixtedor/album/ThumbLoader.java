/*
 * Loads media thumbnails on a three-thread pool and caches them in memory by item key. load()
 * answers from the cache at once; otherwise it clears the target and decodes in the background.
 * The target's boundKey() is checked before decoding and again on the main thread before setting,
 * so a recycled view now showing another item never gets a stale image.
 */
package fr.ixtedor.album;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Chargement asynchrone + cache des miniatures, avec visée vérifiable par la vue. */
final class ThumbLoader {

    interface Target {
        void setBitmap(Bitmap bmp);
        long boundKey();
    }

    private final ContentResolver cr;
    /**
     * Caps concurrent thumbnail decodes at three.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LruCache<Long, Bitmap> cache;

    ThumbLoader(Context ctx) {
        cr = ctx.getContentResolver();
        // Cache budget in kilobytes: a 192 MB heap gives 196608 KB / 6 = 32768 KB.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 6); // ~1/6 du tas
        cache = new LruCache<Long, Bitmap>(kb) {
            // Entries are sized in KB to match the unit of the budget.
            @Override protected int sizeOf(Long key, Bitmap value) { return value.getByteCount() / 1024; }
        };
    }

    /** Charge en tâche de fond puis pose dans target si la vue affiche toujours le même élément. */
    void load(MediaRepo.Item item, Target target, int sizePx) {
        Bitmap cached = cache.get(item.key());
        if (cached != null) {
            target.setBitmap(cached);
            return;
        }
        target.setBitmap(null); // évite d'afficher la miniature précédente de la cellule
        final long key = item.key();
        pool.execute(() -> {
            // Skips the decode if the view was rebound while the task waited in the queue.
            if (target.boundKey() != key) return;
            Bitmap bmp = decode(item, sizePx);
            if (bmp == null) return;
            // Cached even if the view has moved on, so the next bind of this item is immediate.
            cache.put(key, bmp);
            main.post(() -> {
                if (target.boundKey() == key) target.setBitmap(bmp);
            });
        });
    }

    private Bitmap decode(MediaRepo.Item item, int sizePx) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29 and later load through the content URI within a square of sizePx. Older
                // versions use the MediaStore mini thumbnails by id and ignore sizePx.
                return cr.loadThumbnail(item.uri, new Size(sizePx, sizePx), null);
            }
            return item.video
                    ? MediaStore.Video.Thumbnails.getThumbnail(cr, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                    : MediaStore.Images.Thumbnails.getThumbnail(cr, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception | OutOfMemoryError e) {
            // Any failure, including running out of memory, yields null, so load() leaves the
            // target empty.
            return null;
        }
    }

    void shutdown() {
        // Interrupts running decodes and drops queued ones. Afterwards, a cache miss in load()
        // makes pool.execute throw RejectedExecutionException.
        pool.shutdownNow();
        cache.evictAll();
    }
}
