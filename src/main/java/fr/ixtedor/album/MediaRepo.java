/*
 * Reads the phone's photos and videos from MediaStore, newest first, and says which of them fall
 * in the backup's scope (chosen folders, new-only date). Each item carries MediaStore's _ID as its
 * key and a signature that changes when the file does. The last list loaded is kept in last.
 */
package fr.ixtedor.album;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Médiathèque du téléphone (MediaStore). */
final class MediaRepo {
    private MediaRepo() {}

    /** Une photo ou vidéo du téléphone. */
    static final class Item {
        long id;
        Uri uri;
        String name, mime;
        /** Dossier source (camera, pictures, whatsapp) ou null. */
        String folder;
        long size, takenMs, modified;
        /** Taille réellement lue au hachage ; -1 tant que le fichier n'a pas été haché. */
        long bytes = -1;
        boolean video;

        /** Clé stable : l'_ID de MediaStore. */
        long key() { return id; }
        /** Change quand le fichier change (taille ou date de modification). */
        String signature() { return size + ":" + modified; }
    }

    /** Dernière liste chargée (vide avant le premier chargement). */
    static volatile List<Item> last = Collections.emptyList();

    /** Accès en lecture aux photos : complet ou limité à une sélection (34+). */
    static boolean canRead(Context c) {
        if (Build.VERSION.SDK_INT >= 33) {
            return granted(c, Manifest.permission.READ_MEDIA_IMAGES)
                    || granted(c, Manifest.permission.READ_MEDIA_VIDEO)
                    || (Build.VERSION.SDK_INT >= 34
                        && granted(c, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED));
        }
        return granted(c, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static boolean granted(Context c, String perm) {
        return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** Photos et vidéos, les plus récentes d'abord ; garde le résultat dans last. */
    static List<Item> load(Context c) {
        List<Item> out = new ArrayList<>();
        read(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, out);
        read(c, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, out);
        out.sort((a, b) -> Long.compare(b.takenMs, a.takenMs));
        last = out;
        return out;
    }

    private static void read(Context c, Uri base, boolean video, List<Item> out) {
        // RELATIVE_PATH n'existe qu'à partir d'Android 10 ; avant, le chemin absolu (DATA).
        boolean relative = Build.VERSION.SDK_INT >= 29;
        String[] proj = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_MODIFIED,
                relative ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA };
        try (Cursor cur = c.getContentResolver().query(base, proj, null, null, null)) {
            while (cur != null && cur.moveToNext()) {
                Item it = new Item();
                it.id = cur.getLong(0);
                it.uri = ContentUris.withAppendedId(base, it.id);
                it.name = cur.getString(1);
                it.size = cur.getLong(2);
                it.mime = cur.getString(3);
                it.modified = cur.getLong(5);
                // Sans date de prise de vue, la date de modification (en secondes) la remplace.
                it.takenMs = cur.getLong(4) > 0 ? cur.getLong(4) : it.modified * 1000;
                it.folder = folder(relative ? cur.getString(6) : relativePath(cur.getString(6)));
                it.video = video;
                out.add(it);
            }
        }
    }

    /** Dossier d'un chemin absolu, relatif à la racine du stockage partagé, comme RELATIVE_PATH
     *  (« DCIM/Camera/ »). */
    private static String relativePath(String data) {
        if (data == null) return null;
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        String dir = data.substring(0, data.lastIndexOf('/') + 1);
        return dir.startsWith(root) ? dir.substring(root.length()) : dir;
    }

    /** camera (DCIM/Camera), pictures (Pictures et captures d'écran), whatsapp, sinon null. */
    private static String folder(String relativePath) {
        String p = relativePath == null ? "" : relativePath.toLowerCase(Locale.ROOT);
        if (p.contains("whatsapp")) return Prefs.FOLDER_WHATSAPP;
        if (p.startsWith("dcim/camera")) return Prefs.FOLDER_CAMERA;
        if (p.startsWith("pictures") || p.contains("screenshots")) return Prefs.FOLDER_PICTURES;
        return null;
    }

    /** Dans le périmètre : dossier choisi et, en mode nouveautés, pris après le seuil. */
    static boolean inScope(Item it, Set<String> folders, boolean newOnly, long sinceMs) {
        return it.folder != null && folders.contains(it.folder) && (!newOnly || it.takenMs >= sinceMs);
    }

    /** Flux des octets du fichier. */
    static InputStream open(Context c, Item it) throws IOException {
        return c.getContentResolver().openInputStream(it.uri);
    }
}
