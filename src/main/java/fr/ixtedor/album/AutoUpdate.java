package fr.ixtedor.album;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/** Mise à jour automatique. */
final class AutoUpdate {
    static void init(Context c) {}
    static View controls(Activity a) { return new View(a); }
}
