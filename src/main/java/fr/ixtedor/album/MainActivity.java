package fr.ixtedor.album;

import android.app.Activity;

/** Écran d'accueil. */
public class MainActivity extends Activity {
}
