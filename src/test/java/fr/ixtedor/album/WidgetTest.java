/*
 * The backup widget, on a widget placed through ShadowAppWidgetManager, against the stub server:
 * the status line counts the pending photos, the backup button starts the queue, and the pass
 * draws its progress. A 403 trial_expired during a pass shows MainActivity's banner and the
 * widget's trial layout; a later success, with another account, clears both.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.SyncBackupTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @ClassRule public static final StubServer STUB = new StubServer();

    @Test public void widgetShowsStatusStartsTheQueueAndDrawsProgress() throws Exception {
        Application app = SyncBackupTest.phone();
        Phone.Photos photos = Phone.photos();
        Screen.pair(app, "ABCD-2345");
        for (int i = 0; i < 10; i++) photos.add(i + ".jpg", "DCIM/Camera/", System.currentTimeMillis() - i, bytes(1_000));
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int id = shadowOf(mgr).createWidget(AlbumWidget.class, R.layout.widget_album);
        Screen.until(() -> ("10" + S.t(R.string.s_medias_en_attente)).equals(text(mgr, id, R.id.w_status)));

        shadowOf(mgr).getViewFor(id).findViewById(R.id.w_backup).performClick();
        Screen.until(() -> S.t(R.string.s_sauvegarde_lancee).equals(text(mgr, id, R.id.w_status)));
        List<String> drawn = new ArrayList<>();
        SyncState.Listener seen = s -> {
            if (shadowOf(mgr).getViewFor(id).findViewById(R.id.w_progress).getVisibility() == View.VISIBLE) {
                drawn.add(text(mgr, id, R.id.w_status));
            }
        };
        SyncState.I.add(seen);
        SyncBackupTest.runStarted(app);
        SyncState.I.remove(seen);
        assertTrue(drawn.toString(), drawn.stream().anyMatch(t -> t.matches(S.t(R.string.s_sauvegarde) + "\\d+ / 10")));
        Screen.until(() -> S.t(R.string.s_sauvegarde_a_jour).equals(text(mgr, id, R.id.w_status)));
    }

    @Test public void expiredTrialShowsBannerAndTrialWidgetUntilALaterSuccess() throws Exception {
        Application app = SyncBackupTest.phone();
        Screen.pair(app, "PQRS-7890"); // Sacha : essai de 0 jour
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, AlbumWidget.class);
        shadowOf(mgr).addInstalledProvidersForProfile(null, info); // le widget que déclare le manifeste
        int id = shadowOf(mgr).createWidget(AlbumWidget.class, R.layout.widget_album);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        View banner = (View) Screen.find(home.get(), TextView.class, S.t(R.string.trial_expired)).getParent();
        assertEquals(View.GONE, banner.getVisibility());

        assertEquals(SyncEngine.Result.RETRY, SyncEngine.run(app, null));
        Screen.until(() -> banner.getVisibility() == View.VISIBLE
                && S.t(R.string.trial_expired).equals(text(mgr, id, R.id.pbt_title)));

        Screen.pair(app, "ABCD-2345");
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(app, null));
        Screen.until(() -> banner.getVisibility() == View.GONE
                && S.t(R.string.s_sauvegarde_a_jour).equals(text(mgr, id, R.id.w_status)));
        home.pause(); // ne plus écouter SyncState, partagé par les tests qui suivent
    }

    /** Le texte affiché par le widget dans cette vue ; null si son gabarit ne l'a pas. */
    private static String text(AppWidgetManager mgr, int id, int view) {
        TextView t = shadowOf(mgr).getViewFor(id).findViewById(view);
        return t == null ? null : t.getText().toString();
    }
}
