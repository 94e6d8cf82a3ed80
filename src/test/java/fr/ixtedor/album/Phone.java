/*
 * The host's part for the tests and the start, given through Robolectric: the Android Keystore
 * stand-in, a Wi-Fi network with or without internet, the photo permissions, and the phone's
 * photos through a content provider registered for MediaStore's authority.
 */
package fr.ixtedor.album;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import fr.ixtedor.album.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Le téléphone simulé : réseau, permissions et photos. */
final class Phone {
    private Phone() {}

    /** Keystore de remplacement, Wi-Fi avec internet, comme sur un téléphone, et une base de
     *  synchro vide (SyncDb est un singleton qui survit d'un test à l'autre). */
    static Application setUp() {
        AndroidKeyStoreProvider.install();
        wifi(true);
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SyncDb.get(app).getWritableDatabase();
        db.delete("files", null, null);
        db.delete("history", null, null);
        return app;
    }

    /** Réseau actif : Wi-Fi, avec ou sans accès internet. */
    static void wifi(boolean internet) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Accorde l'accès aux photos et vidéos. */
    static void grantPhotos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** Enregistre la médiathèque simulée et la renvoie, vide. */
    static Photos photos() {
        return Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
    }

    /** Médiathèque simulée : des fichiers dans un dossier temporaire, décrits comme MediaStore. */
    static final class Photos extends ContentProvider {
        private final List<Object[]> rows = new ArrayList<>();
        private File dir;

        /** Ajoute un fichier ; renvoie son _ID. */
        long add(String name, String relativePath, long takenMs, byte[] bytes) throws IOException {
            long id = rows.size() + 1;
            write(id, bytes);
            rows.add(new Object[] { id, name, (long) bytes.length,
                    name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", takenMs, takenMs / 1000,
                    relativePath });
            return id;
        }

        /** Remplace le contenu d'un fichier (nouvelle taille, nouvelle date de modification). */
        void change(long id, byte[] bytes) throws IOException {
            write(id, bytes);
            Object[] r = rows.get((int) id - 1);
            r[2] = (long) bytes.length;
            r[5] = (Long) r[5] + 60;
        }

        private void write(long id, byte[] bytes) throws IOException {
            try (FileOutputStream out = new FileOutputStream(new File(dir, Long.toString(id)))) {
                out.write(bytes);
            }
        }

        @Override public boolean onCreate() {
            try {
                dir = java.nio.file.Files.createTempDirectory("phone").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            String[] cols = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.RELATIVE_PATH };
            boolean video = uri.getPath().contains("/video/");
            MatrixCursor c = new MatrixCursor(proj);
            for (Object[] r : rows) {
                if (((String) r[3]).startsWith("video") != video) continue;
                Object[] out = new Object[proj.length];
                for (int i = 0; i < proj.length; i++) out[i] = r[java.util.Arrays.asList(cols).indexOf(proj[i])];
                c.addRow(out);
            }
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
