/*
 * Image view whose display is driven entirely by its image matrix. fitCenter computes a base
 * matrix that shows the whole drawable centred in the view. Pinch gestures rescale the current
 * matrix about the focus point, drags translate it, and a double tap restores the base. Setting a
 * bitmap or resizing the view recomputes the base. Touches reach the scroll and double-tap
 * detector only while no pinch is under way.
 */
package cn.lorrinia.rongtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 图像放大 + 拖动（双指缩放 / 单指平移 / 双击复位）。
 * setScaleType(MATRIX) + fitCenter() 以"填充可视框"为基准，再缩放/平移。
 */
public class ZoomImageView extends ImageView {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 8.0f;

    private final Matrix baseMatrix = new Matrix();
    private boolean baseSet = false;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context c) { super(c); init(); }
    public ZoomImageView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                float s = currentScale();
                // The absolute matrix scale, read from MSCALE_X, is clamped to between 1 and 8
                // times the fitted base scale, and f is the ratio applied on top of it. With base 1,
                // from scale 2 with a gesture factor of 1.5, the target is 3 and f is 1.5. At scale
                // 8, a factor of 1.2 gives f = 1.
                float[] bv = new float[9];
                baseMatrix.getValues(bv);
                float base = baseSet ? bv[Matrix.MSCALE_X] : 1f;
                float target = Math.max(base * MIN_SCALE, Math.min(base * MAX_SCALE, s * d.getScaleFactor()));
                if (s <= 0) return true;
                Matrix m = new Matrix(getImageMatrix());
                float f = target / s;
                m.postScale(f, f, d.getFocusX(), d.getFocusY());
                setImageMatrix(m);
                return true;
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                Matrix m = new Matrix(getImageMatrix());
                // Scroll distances are previous minus current, hence the negation. Panning has no
                // bounds.
                m.postTranslate(-dx, -dy);
                setImageMatrix(m);
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) { resetZoom(); return true; }
        });
    }

    /** 按 FIT_CENTER 语义居中：图片完整显示，并尽量占满可视框。 */
    public void fitCenter() {
        Drawable d = getDrawable();
        if (d == null) { setImageMatrix(new Matrix()); return; }
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (vw <= 0 || vh <= 0) { setImageMatrix(new Matrix()); return; }
        float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        if (iw <= 0 || ih <= 0) { setImageMatrix(new Matrix()); return; }
        // Example: a 1000×500 view with a 200×200 image gives s = min(5, 2.5) = 2.5. The image
        // then covers 500×500, so dx = 250 and dy = 0, before padding is added.
        float s = Math.min(vw / iw, vh / ih);
        float dx = (vw - iw * s) / 2f + getPaddingLeft();
        float dy = (vh - ih * s) / 2f + getPaddingTop();
        baseMatrix.reset();
        baseMatrix.postTranslate(dx, dy);
        // Scaling about (dx, dy) after the translate maps image point (x, y) to (dx + s·x, dy +
        // s·y), so the image's corner stays at the offset.
        baseMatrix.postScale(s, s, dx, dy);
        baseSet = true;
        setImageMatrix(new Matrix(baseMatrix));
    }

    /**
     * baseSet is cleared so that a stale base is never restored. fitCenter sets it again only when
     * the view and drawable sizes are usable.
     */
    @Override public void setImageBitmap(Bitmap bm) { super.setImageBitmap(bm); baseSet = false; fitCenter(); }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); fitCenter(); }

    public void resetZoom() { if (baseSet) setImageMatrix(new Matrix(baseMatrix)); else fitCenter(); }

    private float currentScale() {
        float[] v = new float[9];
        getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        scaleDetector.onTouchEvent(e);
        // Returning true keeps the rest of each gesture's events coming to this view.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(e);
        return true;
    }
}
