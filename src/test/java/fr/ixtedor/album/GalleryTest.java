/*
 * Browsing the gallery through the home screen's Ixtedor tab (RemoteView) and the viewer it
 * opens, against the stub server: all photos by month with paging and search; years, months and
 * an album created then renamed through RemoteView's own dialogs; the tab reloading once its token
 * comes back; in the viewer, the save-to-phone download request, info edited and a media deleted
 * while the user swipes on before the reply, the gallery reloading on the viewer's result.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.Screen.find;
import static fr.ixtedor.album.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests share one stub server and one account per pairing code, and camille() uploads its 92
 * photos only when that account is still empty, so later tests reuse them. Tests therefore must
 * not depend on running in any particular order.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Class rule: a single stub server is started once for every test in this class.
     */
    @ClassRule public static final StubServer STUB = new StubServer();

    /**
     * Set by gallery(), so each test calls gallery() before using it for the back key, the tab or
     * viewer results.
     */
    private MainActivity host;

    @Test public void allPhotosByMonthWithPagingAndSearch() throws Exception {
        List<Long> taken = camille();
        RemoteView rv = gallery();
        ListView list = find(rv, ListView.class, null);
        // The first page holds 90 of the 92 photos.
        until(() -> items(list) == 90);
        List<String> months = new ArrayList<>();
        for (long t : taken.subList(0, 90)) months.add(Ui.monthLabel(t));
        // The expected headers are the month labels of those 90 dates, newest first. LinkedHashSet
        // drops repeats but keeps first-seen order, so two photos in December give a single
        // December header.
        assertEquals(new ArrayList<>(new LinkedHashSet<>(months)), headers(list));
        list.setSelection(list.getAdapter().getCount() - 1);   // défile jusqu'en bas
        // Reaching the last row loads the next page, which adds the remaining 2 photos.
        until(() -> items(list) == 92);

        EditText search = find(rv, EditText.class, null);
        search.setText("p42");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Titles run from p0 to p91, so "p42" matches exactly one photo.
        until(() -> items(list) == 1);
        assertEquals(View.VISIBLE, find(rv, TextView.class, S.t(R.string.s_recherche) + "p42 »").getVisibility());
    }

    @Test public void yearsMonthsAndAnAlbumCreatedThenRenamed() throws Exception {
        int november = 0;
        // Counts how many of the 92 dates fall in November 2025; the month tile opened below must
        // show that many photos.
        for (long t : camille()) if (Ui.monthLabel(t).equals(S.t(R.string.s_novembre) + " 2025")) november++;
        RemoteView rv = gallery();
        ListView list = find(rv, ListView.class, null);
        find(rv, TextView.class, S.t(R.string.s_albums)).performClick();
        // Year tiles read "year, count"; all 92 photos are in 2025.
        tile(list, "2025, 92").performClick();
        tile(list, S.t(R.string.s_novembre) + ",").performClick();
        // The count is copied into an effectively final local so the lambda below can read it.
        int n = november;
        until(() -> items(list) == n);

        // Two back presses go from the month to the year, then to the album list.
        host.onBackPressed();
        host.onBackPressed();
        tile(list, S.t(R.string.s_nouvel_album)).performClick();
        answer("Vacances");
        // A new album starts empty, hence ", 0".
        tile(list, "Vacances, 0").performClick();
        TextView rename = find(rv, TextView.class, S.t(R.string.s_renommer));
        assertEquals(View.VISIBLE, rename.getVisibility());
        rename.performClick();
        answer("Été");
        until(() -> find(rv, TextView.class, "Été") != null);
        host.onBackPressed();
        // tile() waits for the renamed album's tile to appear; the old name must no longer be
        // drawn.
        tile(list, "Été, 0");
        assertNull(line(list, "Vacances"));
    }

    @Test public void tabReloadsOnceItsTokenComesBack() throws Exception {
        camille();
        RemoteView rv = gallery();
        ListView list = find(rv, ListView.class, null);
        until(() -> items(list) == 90);
        Prefs p = new Prefs(host);
        String token = p.token();
        // With no token, tapping the tab again must show the connect prompt instead of the
        // gallery.
        p.setToken(null);
        find(host, TextView.class, S.t(R.string.s_onglet_ixtedor)).performClick();
        assertEquals(View.VISIBLE, find(rv, TextView.class, S.t(R.string.s_connectez_l_application_a_votre_2)).getVisibility());
        p.setToken(token);
        // With the same token restored, the same tap must reload the 90 photos of the first page.
        find(host, TextView.class, S.t(R.string.s_onglet_ixtedor)).performClick();
        until(() -> items(list) == 90);
    }

    @Test public void viewerSavesEditsAndDeletes() throws Exception {
        Application app = Phone.setUp();
        // A second pairing code gives a separate account, so the gallery holds only the two photos
        // uploaded here.
        Api api = Screen.pair(app, "JKLM-3456");
        upload(api, "plage", System.currentTimeMillis() - 60_000);
        // "montagne" is the newer photo, so it comes first and "plage" is the next one.
        upload(api, "montagne", System.currentTimeMillis());
        RemoteView rv = gallery();
        ListView list = find(rv, ListView.class, null);
        until(() -> items(list) == 2);
        line(list, "montagne").performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(RemoteView.REQ_VIEWER, started.requestCode);
        RemoteViewerActivity v = Robolectric.buildActivity(RemoteViewerActivity.class, started.intent).setup().get();
        // The viewer reads its list from the static Remote.viewer, at the index passed in the
        // intent.
        Remote.Media m = Remote.viewer.get(started.intent.getIntExtra("index", -1));
        assertEquals("montagne", m.title);

        find(v, TextView.class, S.t(R.string.s_enregistrer_sur_le_telephone)).performClick();
        DownloadManager.Request rq = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(m.download, shadowOf(rq).getUri().toString());
        // The file is saved under Pictures/Ixtedor, named from the title and the media id.
        assertTrue(shadowOf(rq).getDestination().getPath().endsWith("/Pictures/Ixtedor/montagne_" + m.id + ".jpg"));

        find(v, TextView.class, S.t(R.string.s_modifier)).performClick();
        // Item 1 of the Modifier menu edits the info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer("Sommet");
        // Swiping to "plage" before the server replies checks that the reply still lands on
        // "montagne" and does not land on the photo now shown.
        swipe(v, -300);                                 // vers « plage », avant la réponse
        until(() -> S.t(R.string.s_modifications_enregistrees_sur_priva).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(find(v, TextView.class, "plage"));
        swipe(v, 300);
        assertNotNull(find(v, TextView.class, "Sommet"));
        find(v, TextView.class, S.t(R.string.s_modifier)).performClick();
        // Item 2 of the menu deletes the media; the confirmation dialog's positive button is then
        // pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        swipe(v, -300);
        until(() -> S.t(R.string.s_supprime_de_ixtedor).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(find(v, TextView.class, "plage"));
        // The server side now holds one media, whatever the viewer shows.
        assertEquals(1, Remote.media(api, null, 1, 10).total);

        find(v, TextView.class, "←").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        // The host gets RESULT_OK as the viewer's result and must reload down to the single
        // remaining photo.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);
        until(() -> items(list) == 1 && line(list, "plage") != null);
    }

    /** Camille et ses 92 photos, une tous les deux jours depuis le 20 décembre 2025 ; les dates, des plus récentes. */
    private static List<Long> camille() throws Exception {
        Api api = Screen.pair(Phone.setUp(), "ABCD-2345");
        Calendar c = Calendar.getInstance();
        // The base date is 20 December 2025 at noon; photo i is taken 2 × i days earlier. For
        // example, i = 1 gives 18 December.
        c.set(2025, Calendar.DECEMBER, 20, 12, 0, 0);
        List<Long> taken = new ArrayList<>();
        for (int i = 0; i < 92; i++) taken.add(c.getTimeInMillis() - i * 2 * 86_400_000L);
        // Uploads only when the account is empty, so the 92 photos are sent once for this class.
        if (Remote.media(api, null, 1, 1).total == 0) for (int i = 0; i < 92; i++) upload(api, "p" + i, taken.get(i));
        return taken;
    }

    /** Envoie une photo au serveur comme la sauvegarde le fait (init, bloc, finish). */
    private static void upload(Api api, String title, long takenMs) throws Exception {
        // The title's bytes are the file content, so each title has its own size and SHA-256.
        byte[] b = title.getBytes(StandardCharsets.UTF_8);
        String id = api.post("init", new JSONObject().put("sha256", Screen.sha256(b)).put("size", b.length)
                .put("filename", title + ".jpg").put("mime", "image/jpeg").put("taken_at", takenMs)
                .put("classify", 1).put("visibility", "private")).getString("upload_id");
        // The whole content is sent as one chunk at offset 0.
        api.chunk(id, 0, new ByteArrayInputStream(b), b.length, null, null);
        api.post("finish", new JSONObject().put("upload_id", id));
    }

    /** L'accueil sur son onglet Ixtedor ; ses notifications déjà autorisées, il ne les demande pas. */
    private RemoteView gallery() {
        // Notifications are granted beforehand so MainActivity does not ask for them on top of the
        // gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(host, TextView.class, S.t(R.string.s_onglet_ixtedor)).performClick();
        return find(host, RemoteView.class, null);
    }

    /** Nombre de photos dans la grille (chaque ligne de cellules porte sa plage {de, à}). */
    private static int items(ListView l) {
        int n = 0;
        // Grid rows are int[] {from, to}, and each row adds to − from. For example, {4, 8} counts
        // 4. String rows are month headers and are not counted. With no adapter, the count is 0.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) instanceof int[]) n += ((int[]) l.getAdapter().getItem(i))[1] - ((int[]) l.getAdapter().getItem(i))[0];
        return n;
    }

    private static List<String> headers(ListView l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) instanceof String) out.add((String) l.getAdapter().getItem(i));
        return out;
    }

    /** La case ou la vignette dont la description contient part, telle que la liste la dessine. */
    private static View line(ListView l, String part) {
        ListAdapter a = l.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Each row's view is built fresh with getView(i, null, l), so rows that are off screen
            // are searched too.
            View v = find(a.getView(i, null, l), View.class, part);
            // A match that is a TextView is skipped, so only a cell or thumbnail container is
            // returned.
            if (v != null && !(v instanceof TextView)) return v;
        }
        return null;
    }

    private static View tile(ListView l, String part) throws InterruptedException {
        // Waits until the match is a LinearLayout, the tile form, then builds it again to return
        // it.
        until(() -> line(l, part) instanceof LinearLayout);
        return line(l, part);
    }

    /** Glisse le doigt de dx pixels sur la photo affichée : vers la gauche, le média suivant. */
    private static void swipe(Activity a, int dx) {
        View z = find(a, ZoomImageView.class, null);
        long t = SystemClock.uptimeMillis();
        // The move runs from (400, 300), through half of dx, to the full dx, over 40 ms.
        z.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        z.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400 + dx / 2f, 300, 0));
        z.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
    }

    /** Saisit le nom dans la boîte de dialogue ouverte et la valide. */
    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's name field is the only EditText looked up in its view.
        find(shadowOf(d).getView(), EditText.class, null).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
