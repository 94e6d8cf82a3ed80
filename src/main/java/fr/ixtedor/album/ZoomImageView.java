/*
 * Shows a bitmap through an image matrix built in two layers. base is the fit-and-centre
 * transform, recomputed when a bitmap is set or the size changes, and matrix is base plus the
 * user's zoom and pan. scale tracks the zoom relative to base, from 1 to 5. Touches go to the
 * pinch detector first and to the tap/scroll/fling detector only when no pinch is running, and
 * every matrix change ends in clamp.
 */
package fr.ixtedor.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** ImageView that zooms (pinch / double tap) and pans, and reports taps and
 * horizontal swipes to its listener. */
final class ZoomImageView extends ImageView {

    interface Listener {
        void onTap();
        /** Horizontal fling while not zoomed; dir -1 = previous, +1 = next. */
        void onSwipe(int dir);
    }

    private Listener listener;
    private final Matrix base = new Matrix();
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private float scale = 1f;
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;

    ZoomImageView(Context c) {
        super(c);
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // The total zoom is clamped to 1..5, and s is only the step from the previous
                // zoom, so postScale compounds correctly. At a limit s becomes 1 and the image
                // stops growing.
                float f = Math.max(1f, Math.min(5f, scale * d.getScaleFactor()));
                float s = f / scale;
                scale = f;
                matrix.postScale(s, s, d.getFocusX(), d.getFocusY());
                clamp();
                return true;
            }
        });
        gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onTap();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // A double tap on a zoomed image returns to the fitted view; otherwise it zooms
                // about 2.5× around the tapped point.
                if (scale > 1.05f) reset();
                else {
                    scale = 2.5f;
                    matrix.postScale(scale, scale, e.getX(), e.getY());
                    clamp();
                }
                return true;
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1.01f) return false; // not zoomed: nothing to pan
                matrix.postTranslate(-dx, -dy);
                clamp();
                return true;
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                // Swipes are reported only at the fitted zoom, so a fling while zoomed stays a
                // pan.
                if (scale > 1.01f || e1 == null || listener == null) return false;
                // Example: vX = -2000 and vY = 800 passes because 2000 ≥ 1200, and if the finger
                // also moved at least 60 dp, onSwipe(+1) is sent.
                if (Math.abs(vX) >= Math.abs(vY) * 1.5f // mostly horizontal…
                        && Math.abs(e2.getX() - e1.getX()) >= Ui.dp(getContext(), 60)) { // …and long enough
                    listener.onSwipe(vX < 0 ? 1 : -1); // finger right→left = next
                    return true;
                }
                return false;
            }
        });
    }

    void setListener(Listener l) { listener = l; }

    boolean zoomed() { return scale > 1.01f; }

    @Override public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // fit is posted so it runs after layout. If the width is still 0 it returns early, and
        // onSizeChanged fits once the view is measured.
        post(this::fit);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fit();
    }

    /** Centre the image and fit it inside the view. */
    private void fit() {
        if (getDrawable() == null || getWidth() == 0) return;
        float iw = getDrawable().getIntrinsicWidth(), ih = getDrawable().getIntrinsicHeight();
        // The smaller ratio keeps the whole image visible and may enlarge small images. A 1000×500
        // image in a 400×400 view gets s = 0.4, becomes 400×200, and is shifted down by 100.
        float s = Math.min(getWidth() / iw, getHeight() / ih);
        base.reset();
        base.postScale(s, s);
        base.postTranslate((getWidth() - iw * s) / 2f, (getHeight() - ih * s) / 2f);
        reset();
    }

    void reset() {
        scale = 1f;
        // Any zoom or pan is dropped, and the matrix starts again from base.
        matrix.set(base);
        setImageMatrix(matrix);
    }

    /** Keep the image from drifting off the view. */
    private void clamp() {
        if (getDrawable() == null) return;
        RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(r);
        float dx = 0, dy = 0;
        // On each axis, an image no larger than the view is centred, while a larger one has any
        // gap at an edge pulled back so the image covers the view.
        if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2f - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < getWidth()) dx = getWidth() - r.right;
        if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2f - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
        matrix.postTranslate(dx, dy);
        matrix.getValues(values);
        setImageMatrix(matrix);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        scaler.onTouchEvent(e);
        // The gesture detector is skipped during a pinch so the two-finger movement is not also
        // read as a scroll or fling.
        if (!scaler.isInProgress()) gestures.onTouchEvent(e);
        // Pinching or panning while zoomed must never turn into a page swipe.
        if (e.getPointerCount() > 1 || zoomed()) getParent().requestDisallowInterceptTouchEvent(true);
        // Always returning true keeps the whole touch stream coming to this view.
        return true;
    }
}
