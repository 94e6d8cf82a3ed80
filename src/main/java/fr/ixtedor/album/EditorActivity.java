package fr.ixtedor.album;

import android.app.Activity;

/** Retouche d'une photo. */
public class EditorActivity extends Activity {
}
