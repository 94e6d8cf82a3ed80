/*
 * Retouches the photo held in Remote.editing, built in code. The original is downloaded and decoded
 * on the io thread while the loading text shows; a screen-sized copy feeds the preview. The edits
 * are a number of quarter turns, a crop frame kept as fractions of the turned picture (dragged by
 * its corners in the Frame view, square on demand) and a colour matrix for brightness and
 * contrast. Frame draws the preview through the same turn matrix and paint that render applies
 * to the whole picture when saving; the JPEG is then sent with Api.postBytes on io, and the
 * server's updated media goes back to the caller as JSON in the "media" extra.
 */
package fr.ixtedor.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Retouche d'une photo Ixtedor : rotation, recadrage, lumière ; enregistrée sur le serveur. */
public class EditorActivity extends Activity {

    private final Handler h = new Handler(Looper.getMainLooper());
    /** Chargement et enregistrement, un à la fois ; arrêté par onDestroy. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /** L'original entier (pour l'enregistrement) et sa copie à la taille de l'écran (l'aperçu). */
    private Bitmap full, preview;
    /** Quarts de tour dans le sens des aiguilles d'une montre, de 0 à 3. */
    private int quarters;
    /** Le cadre, en fractions de l'image tournée. */
    private final RectF crop = new RectF(0, 0, 1, 1);
    /** Luminosité et contraste, appliqués à l'aperçu comme à l'enregistrement. */
    private final Paint light = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Frame frame;
    private TextView status;
    private LinearLayout tools;
    private Button save;
    private CheckBox square;
    private SeekBar brightness, contrast;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        final Remote.Media m = Remote.editing;
        if (m == null) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF000000); root.setFitsSystemWindows(true);

        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        Button cancel = Ui.button(this, S.t(R.string.s_annuler), false);
        cancel.setTextColor(Color.WHITE); cancel.setBackground(Ui.round(0x33FFFFFF, 0x66FFFFFF, 22, this));
        cancel.setOnClickListener(v -> onBackPressed());
        bar.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 44)));
        TextView title = Ui.text(this, S.t(R.string.s_retoucher), 18, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        save = Ui.button(this, S.t(R.string.s_enregistrer), true); save.setEnabled(false);
        save.setOnClickListener(v -> save(m));
        bar.addView(save, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 44)));
        root.addView(bar);

        FrameLayout stage = new FrameLayout(this);
        frame = new Frame(this);
        stage.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        status = Ui.text(this, S.t(R.string.s_chargement_de_la_photo_d), 15, Color.WHITE, false);
        status.setGravity(Gravity.CENTER);
        stage.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(stage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        tools = new LinearLayout(this); tools.setOrientation(LinearLayout.VERTICAL);
        tools.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 16));
        tools.setVisibility(View.GONE);
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label(S.t(R.string.s_rotation), true));
        TextView turn = Ui.text(this, "↻", 24, Color.WHITE, true);
        turn.setGravity(Gravity.CENTER); turn.setContentDescription(S.t(R.string.s_rotation));
        turn.setOnClickListener(v -> {
            // Un quart de tour à droite emporte le cadre : le point (x, y) va en (1 - y, x).
            quarters = (quarters + 1) % 4;
            crop.set(1 - crop.bottom, crop.left, 1 - crop.top, crop.right);
            frame.invalidate();
        });
        row.addView(turn, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        row.addView(label(S.t(R.string.s_recadrer), true));
        square = new CheckBox(this); square.setText(S.t(R.string.s_carre)); square.setTextColor(Color.WHITE);
        square.setOnCheckedChangeListener((v, on) -> {
            // Le plus grand carré qui tient dans le cadre, au même centre.
            float a = aspect(), side = Math.min(crop.width() * a, crop.height());
            if (on) crop.set(crop.centerX() - side / a / 2, crop.centerY() - side / 2,
                    crop.centerX() + side / a / 2, crop.centerY() + side / 2);
            frame.invalidate();
        });
        row.addView(square);
        tools.addView(row);
        tools.addView(label(S.t(R.string.s_faites_glisser_les_coins_ou), false));
        TextView lum = label(S.t(R.string.s_lumiere), true); lum.setPadding(0, Ui.dp(this, 10), 0, 0);
        tools.addView(lum);
        brightness = slider(S.t(R.string.s_luminosite));
        contrast = slider(S.t(R.string.s_contraste));
        root.addView(tools);
        setContentView(root);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screen = Math.max(dm.widthPixels, dm.heightPixels);
        io.execute(() -> {
            Bitmap f = null, p = null;
            int error = R.string.s_impossible_d_ouvrir_la_photo;
            try {
                byte[] bytes = NetImages.download(m.download, 40 * 1024 * 1024);
                f = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // L'aperçu ne dépasse pas le grand côté de l'écran.
                if (f != null) {
                    float s = Math.min(1f, screen / (float) Math.max(f.getWidth(), f.getHeight()));
                    p = Bitmap.createScaledBitmap(f, Math.max(1, Math.round(f.getWidth() * s)),
                            Math.max(1, Math.round(f.getHeight() * s)), true);
                }
            } catch (OutOfMemoryError e) {
                error = R.string.s_memoire_insuffisante;
            } catch (Exception ignored) { }
            final Bitmap full0 = f, preview0 = p; final int error0 = error;
            h.post(() -> {
                if (preview0 == null) { status.setText(S.t(error0)); return; }
                full = full0; preview = preview0;
                status.setVisibility(View.GONE); tools.setVisibility(View.VISIBLE); save.setEnabled(true);
                frame.invalidate();
            });
        });
    }

    private TextView label(String s, boolean bold) {
        TextView t = Ui.text(this, s, bold ? 14 : 12, bold ? Color.WHITE : 0xFFBDC1C6, bold);
        t.setPaddingRelative(0, 0, Ui.dp(this, 8), 0);
        return t;
    }

    /** Un curseur de 0 à 200 (100 : inchangé) après son nom, qui refait la lumière à chaque pas. */
    private SeekBar slider(String name) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label(name, false), new LinearLayout.LayoutParams(
                Ui.dp(this, 96), ViewGroup.LayoutParams.WRAP_CONTENT));
        SeekBar sb = new SeekBar(this); sb.setMax(200); sb.setProgress(100);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) { relight(); }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        row.addView(sb, new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
        tools.addView(row);
        return sb;
    }

    /**
     * Contrast scales each channel around mid-grey by s (0 to 2) and brightness adds up to ±128:
     * brightness at 150 with contrast at 100 gives s = 1 and +64 on every channel.
     */
    private void relight() {
        float s = contrast.getProgress() / 100f, t = 128 * (1 - s) + (brightness.getProgress() - 100) * 1.28f;
        light.setColorFilter(new ColorMatrixColorFilter(new float[] {
            s, 0, 0, 0, t,  0, s, 0, 0, t,  0, 0, s, 0, t,  0, 0, 0, 1, 0 }));
        frame.invalidate();
    }

    /** Largeur sur hauteur de l'image tournée. */
    private float aspect() {
        if (preview == null) return 1;
        float w = preview.getWidth(), ht = preview.getHeight();
        return quarters % 2 == 0 ? w / ht : ht / w;
    }

    /** La rotation de q quarts de tour, ramenée dans le cadre de l'image tournée. */
    private static Matrix turn(Bitmap b, int q) {
        Matrix m = new Matrix();
        m.setRotate(90 * q, b.getWidth() / 2f, b.getHeight() / 2f);
        if (q % 2 == 1) m.postTranslate((b.getHeight() - b.getWidth()) / 2f, (b.getWidth() - b.getHeight()) / 2f);
        return m;
    }

    /** Les retouches appliquées à l'image entière : rotation, recadrage (fractions), lumière. */
    private static Bitmap render(Bitmap src, int q, RectF crop, Paint light) {
        int rw = q % 2 == 0 ? src.getWidth() : src.getHeight(), rh = q % 2 == 0 ? src.getHeight() : src.getWidth();
        Rect c = new Rect(Math.round(crop.left * rw), Math.round(crop.top * rh),
                Math.round(crop.right * rw), Math.round(crop.bottom * rh));
        Bitmap out = Bitmap.createBitmap(c.width(), c.height(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        cv.translate(-c.left, -c.top);
        cv.drawBitmap(src, turn(src, q), light);
        return out;
    }

    /** Encode la photo retouchée en JPEG et l'envoie hors du fil principal ; reste ouvert sur un échec. */
    private void save(Remote.Media m) {
        save.setEnabled(false);
        status.setText(S.t(R.string.s_enregistrement_sur_ixtedor)); status.setVisibility(View.VISIBLE);
        final int q = quarters; final RectF c = new RectF(crop); final Paint p = new Paint(light);
        io.execute(() -> {
            String error;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                render(full, q, c, p).compress(Bitmap.CompressFormat.JPEG, 92, out);
                JSONObject r = new Api(new Prefs(this)).postBytes("replace_media&media_id=" + m.id,
                        out.toByteArray(), "image/jpeg");
                String media = r.getJSONObject("media").toString();
                h.post(() -> {
                    Toast.makeText(this, S.t(R.string.s_photo_retouchee_enregistree_sur_priv), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK, new Intent().putExtra("media", media));
                    finish();
                });
                return;
            } catch (OutOfMemoryError e) {
                error = S.t(R.string.s_memoire_insuffisante);
            } catch (Exception e) {
                error = S.t(R.string.s_echec_de_l_enregistrement) + e.getMessage();
            }
            final String shown = error;
            h.post(() -> {
                status.setVisibility(View.GONE); save.setEnabled(true);
                Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
            });
        });
    }

    /** Des retouches non enregistrées : abandonner ou continuer. */
    @Override public void onBackPressed() {
        if (quarters == 0 && crop.equals(new RectF(0, 0, 1, 1))
                && brightness.getProgress() == 100 && contrast.getProgress() == 100) { finish(); return; }
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_abandonner_la_retouche))
            .setMessage(S.t(R.string.s_les_modifications_ne_seront_pas))
            .setNegativeButton(S.t(R.string.s_continuer), null)
            .setPositiveButton(S.t(R.string.s_abandonner), (d, w) -> finish())
            .show();
    }

    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }

    /** L'aperçu : la photo tournée et éclairée, assombrie hors du cadre, et les quatre coins à saisir. */
    private final class Frame extends View {
        private final RectF img = new RectF(), box = new RectF();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), shade = new Paint();
        /** Coin saisi : 0 haut-gauche, 1 haut-droit, 2 bas-gauche, 3 bas-droit ; -1 aucun. */
        private int corner = -1;

        Frame(Context c) {
            super(c);
            line.setColor(Color.WHITE); line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(Ui.dp(c, 2));
            shade.setColor(0x99000000);
        }

        /** L'image tournée, à la plus grande taille qui tient, centrée, et le cadre sur elle. */
        private void place() {
            float a = aspect(), iw = Math.min(getWidth(), getHeight() * a), ih = iw / a;
            img.set((getWidth() - iw) / 2, (getHeight() - ih) / 2, (getWidth() + iw) / 2, (getHeight() + ih) / 2);
            box.set(img.left + crop.left * iw, img.top + crop.top * ih, img.left + crop.right * iw, img.top + crop.bottom * ih);
        }

        @Override protected void onDraw(Canvas c) {
            if (preview == null) return;
            place();
            Matrix m = turn(preview, quarters);
            float s = img.width() / (quarters % 2 == 0 ? preview.getWidth() : preview.getHeight());
            m.postScale(s, s); m.postTranslate(img.left, img.top);
            c.drawBitmap(preview, m, light);
            c.drawRect(img.left, img.top, img.right, box.top, shade);
            c.drawRect(img.left, box.bottom, img.right, img.bottom, shade);
            c.drawRect(img.left, box.top, box.left, box.bottom, shade);
            c.drawRect(box.right, box.top, img.right, box.bottom, shade);
            c.drawRect(box, line);
            for (int i = 0; i < 4; i++)
                c.drawCircle(i % 2 == 0 ? box.left : box.right, i < 2 ? box.top : box.bottom, Ui.dp(getContext(), 8), line);
        }

        /** Le coin le plus proche du doigt (à 40 dp au plus) suit le doigt. */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (preview == null) return false;
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                place(); corner = -1;
                float best = Ui.dp(getContext(), 40);
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(e.getX() - (i % 2 == 0 ? box.left : box.right),
                            e.getY() - (i < 2 ? box.top : box.bottom));
                    if (d < best) { best = d; corner = i; }
                }
                return corner >= 0;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && corner >= 0) {
                drag((e.getX() - img.left) / img.width(), (e.getY() - img.top) / img.height());
                invalidate();
            }
            return true;
        }

        /**
         * The opposite corner stays put; each side keeps at least a tenth of the picture and stays
         * inside it. With the square on, the shorter side in pixels sets both.
         */
        private void drag(float x, float y) {
            boolean left = corner % 2 == 0, top = corner < 2;
            float fx = left ? crop.right : crop.left, fy = top ? crop.bottom : crop.top;
            float w = Math.max(0.1f, Math.min(left ? fx : 1 - fx, left ? fx - x : x - fx));
            float ht = Math.max(0.1f, Math.min(top ? fy : 1 - fy, top ? fy - y : y - fy));
            if (square.isChecked()) { float a = aspect(), side = Math.min(w * a, ht); w = side / a; ht = side; }
            crop.set(left ? fx - w : fx, top ? fy - ht : fy, left ? fx : fx + w, top ? fy : fy + ht);
        }
    }
}
