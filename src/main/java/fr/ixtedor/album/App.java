/*
 * At process start, after the base setup, S, AutoUpdate and Trial are initialised in this order.
 */
package fr.ixtedor.album;

import android.app.Application;

/** Application : initialise traductions, auto-mise à jour et Trial au démarrage du process. */
public class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        S.init(this);
        AutoUpdate.init(this);
        Trial.init(this);
    }
}
