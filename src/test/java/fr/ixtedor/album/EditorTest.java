/*
 * Retouching a photo, through RemoteViewerActivity's "Modifier" menu and EditorActivity
 * against the stub server: a stored 40 x 30 photo turned a quarter right and cropped to its
 * top-left quarter is saved; the stub's file is 15 x 20 and holds the right part of the picture,
 * the media's version is raised, and the viewer shows the new version.
 */
package fr.ixtedor.album;

import static fr.ixtedor.album.Screen.find;
import static fr.ixtedor.album.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    @ClassRule public static final StubServer STUB = new StubServer();

    @Test public void photoTurnedAndCroppedIsSavedAsANewVersion() throws Exception {
        Prefs prefs = new Prefs(Phone.setUp());
        prefs.setToken(new Api(prefs).pair("ABCD-2345", "test").getString("token"));
        Remote.viewer = Collections.singletonList(upload(new Api(prefs)));

        RemoteViewerActivity viewer = Robolectric.buildActivity(RemoteViewerActivity.class).setup().get();
        find(viewer, TextView.class, S.t(R.string.s_modifier)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(RemoteViewerActivity.REQ_EDIT, started.requestCode);

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
        View save = find(editor, TextView.class, S.t(R.string.s_enregistrer));
        until(save::isEnabled);
        find(editor, TextView.class, "↻").performClick();
        // Le coin bas-droit de l'image tournée (30 x 40, centrée) glisse jusqu'à son centre.
        View frame = ((FrameLayout) find(editor, TextView.class, S.t(R.string.s_chargement_de_la_photo_d)).getParent()).getChildAt(0);
        float iw = Math.min(frame.getWidth(), frame.getHeight() * 0.75f), ih = iw / 0.75f;
        float x = (frame.getWidth() + iw) / 2, y = (frame.getHeight() + ih) / 2;
        touch(frame, MotionEvent.ACTION_DOWN, x, y);
        touch(frame, MotionEvent.ACTION_MOVE, x - iw / 2, y - ih / 2);
        touch(frame, MotionEvent.ACTION_UP, x - iw / 2, y - ih / 2);
        save.performClick();
        until(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Remote.Media edited = Remote.media(new JSONObject(shadowOf(editor).getResultIntent().getStringExtra("media")));
        assertEquals("2", edited.version);
        byte[] stored = NetImages.download(edited.download, 1 << 20);
        Bitmap b = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(15, b.getWidth()); assertEquals(20, b.getHeight());
        // Le quart haut-gauche de l'image tournée est le quart bas-gauche de l'original : rouge.
        assertTrue(Integer.toHexString(b.getPixel(7, 10)), Color.red(b.getPixel(7, 10)) > 200 && Color.blue(b.getPixel(7, 10)) < 60);

        shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        ViewGroup stage = (ViewGroup) ((ViewGroup) ((ViewGroup) viewer.getWindow().getDecorView()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // La visionneuse affiche la nouvelle version (15 x 20), chargée par son URL v=2.
        until(() -> ((ZoomImageView) stage.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ZoomImageView) stage.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 15);
    }

    /** Envoie au serveur une photo 40 x 30 au quart bas-gauche rouge, le reste bleu. */
    private static Remote.Media upload(Api api) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        for (int px = 0; px < 20; px++) for (int py = 15; py < 30; py++) bmp.setPixel(px, py, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] jpeg = out.toByteArray();
        String id = api.post("init", new JSONObject().put("sha256", Screen.sha256(jpeg)).put("size", jpeg.length)
                .put("filename", "plage.jpg").put("mime", "image/jpeg").put("classify", 0)
                .put("visibility", "private")).getString("upload_id");
        api.chunk(id, 0, new ByteArrayInputStream(jpeg), jpeg.length, null, null);
        return Remote.media(api.post("finish", new JSONObject().put("upload_id", id)).getJSONObject("media"));
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }
}
