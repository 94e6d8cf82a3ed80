/*
 * The widget's settings, on a widget placed through ShadowAppWidgetManager: a tap action
 * and a theme chosen on WidgetConfigure are saved, the widget is then drawn on that theme's
 * background and its body opens what was chosen; its gear opens the settings of that widget.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.Screen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

    @Test public void chosenTapActionAndThemeAreSavedAndDrawn() throws Exception {
        Application app = Phone.setUp();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Places an AlbumWidget with its layout and returns the new widget id used throughout.
        int id = widgets.createWidget(AlbumWidget.class, R.layout.widget_album);
        // Before any setup or pairing the status line asks to connect the application.
        assertEquals(S.t(R.string.s_connectez_l_application),
                ((TextView) drawn(widgets, id).findViewById(R.id.w_status)).getText().toString());

        // Opened with the widget id extra, as a launcher does when a widget is added.
        WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent(app, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        // The result stays CANCELED until saving, so leaving the screen early tells the host not
        // to keep the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        find(screen, TextView.class, S.t(R.string.s_ouvrir_la_connexion_et_les)).performClick();
        find(screen, TextView.class, S.t(R.string.s_sombre)).performClick();
        find(screen, TextView.class, S.t(R.string.s_enregistrer)).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The host needs the same widget id back in the result intent.
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The saved tap action for the chosen option is read back as 2.
        assertEquals(2, WStyle.click(app, id));

        // Drawn again after saving so the new theme and tap action apply.
        View widget = drawn(widgets, id);
        assertEquals(R.drawable.pbw_bg_dark_0,
                shadowOf(widget.findViewById(R.id.pbw_frame).getBackground()).getCreatedFromResId());
        // The body's click starts an activity through the application, so the intent is read from
        // the application's queue.
        widget.findViewById(R.id.w_open).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The gear reopens WidgetConfigure with this widget's id, so settings are per widget.
        widget.findViewById(R.id.pbw_gear).performClick();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfigure.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Attend (borné) la fin des dessins du widget, faits hors du fil principal ; renvoie sa vue. */
    private static View drawn(ShadowAppWidgetManager widgets, int id) throws InterruptedException {
        // Runs work already posted to the main looper, which may start the drawing thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 200 times 25 ms, about 5 seconds, while a thread named
        // ixtedor-album-widget is alive. If it is still running after that, whatever view exists
        // is returned.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("ixtedor-album-widget")); i++) Thread.sleep(25);
        // Runs what the drawing thread posted back to the main looper before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(id);
    }
}
