package fr.ixtedor.album;

import android.content.Context;
import java.io.File;

/** Téléchargement et installation des mises à jour. */
final class Installer {
    static File dir(Context c) { return new File(c.getCacheDir(), "updates"); }
}
