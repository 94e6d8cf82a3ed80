/*
 * Serves files to other apps by content URI, mapping the URI's last segment to an .apk inside
 * Installer.dir. openFile and query both resolve through file, so a rejected name shows up as
 * FileNotFoundException or as a null cursor.
 */
package fr.ixtedor.album;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provider en lecture seule servant uniquement les .apk du dossier de travail de l'installeur.
 */
public final class ApkProvider extends ContentProvider {

    /** Résout l’URI en fichier, avec un confinement strict : le chemin canonique du .apk
     *  doit avoir pour parent immédiat le répertoire d'installation lui-même, ce qui écarte
     *  un nom ./.. et un lien symbolique pointant hors du dossier. */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A cheap check before touching the disk: the name must be one segment ending in .apk, so
        // "x.txt" fails here.
        if (name == null || name.contains("/") || !name.endsWith(".apk")) throw new FileNotFoundException();
        try {
            File dir = Installer.dir(getContext()).getCanonicalFile();
            File f = new File(dir, name).getCanonicalFile();
            // A symlinked a.apk that resolves elsewhere has a different canonical parent and is
            // refused, and a directory named x.apk fails isFile.
            if (!f.getParentFile().equals(dir) || !f.isFile()) throw new FileNotFoundException();
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", throws.
        if (!"r".equals(mode)) throw new SecurityException("lecture seule");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        try {
            File f = file(uri);
            if (proj == null) proj = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor c = new MatrixCursor(proj);
            Object[] row = new Object[proj.length];
            for (int i = 0; i < proj.length; i++) {
                // Every column other than SIZE, unknown names included, gets the file name.
                row[i] = OpenableColumns.SIZE.equals(proj[i]) ? f.length() : f.getName();
            }
            c.addRow(row);
            return c;
        } catch (FileNotFoundException e) {
            // A rejected URI yields a null cursor rather than an exception.
            return null;
        }
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
