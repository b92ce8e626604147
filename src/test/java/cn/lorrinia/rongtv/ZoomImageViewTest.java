/*
 * Checks ZoomImageView's gestures on a 400×200 view showing a 100×100 bitmap by reading the image
 * matrix after synthetic touch streams. The fitted state is scale 2 with x offset 100. A pinch
 * scales about the midpoint between the fingers and is held between 1 and 8 times the fit scale. A
 * one-finger drag pans the image, and a double tap restores the fit.
 */
package cn.lorrinia.rongtv;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {
    private ZoomImageView view;
    private long t;

    @Before
    public void setUp() {
        view = new ZoomImageView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 200);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        t = SystemClock.uptimeMillis();
    }

    /** 矩阵的 缩放、x 平移、y 平移。 */
    private float[] m() {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return new float[]{v[Matrix.MSCALE_X], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]};
    }

    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        // Each event advances the clock by 20 ms so event times strictly increase; downTime is set
        // one second before each event.
        t += 20;
        view.onTouchEvent(MotionEvent.obtain(t - 1000, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void pinch(float fromHalf, float toHalf) {
        touch(MotionEvent.ACTION_DOWN, 200 - fromHalf, 100);
        // The second finger goes down with pointer index 1 encoded in the action's index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - fromHalf, 100, 200 + fromHalf, 100);
        for (int k = 1; k <= 4; k++) {
            // Four moves widen the gap evenly; from half 100 to half 150 the halves are 112.5,
            // 125, 137.5 and 150.
            float h = fromHalf + (toHalf - fromHalf) * k / 4;
            touch(MotionEvent.ACTION_MOVE, 200 - h, 100, 200 + h, 100);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - toHalf, 100, 200 + toHalf, 100);
        touch(MotionEvent.ACTION_UP, 200 - toHalf, 100);
    }

    @Test
    public void fitsPinchesAboutTheFocusWithinLimitsPansAndDoubleTapRestores() {
        // Fitting 100×100 into 400×200 gives scale min(4, 2) = 2; centring then gives x offset
        // (400 − 200) / 2 = 100 and y offset 0.
        assertArrayEquals(new float[]{2, 100, 0}, m(), 0.001f);

        // 双指间距须过系统的最小缩放跨度（约 170px）
        pinch(100, 150);
        float[] z = m();
        assertTrue(z[0] > 2.2f);
        // 焦点 (200,100) 下的图像点 (50,50) 不动
        assertEquals(200, z[1] + z[0] * 50, 0.5f);
        assertEquals(100, z[2] + z[0] * 50, 0.5f);
        // Three wide pinches push past the upper bound, so the scale stops at 8 × 2 = 16.
        for (int i = 0; i < 3; i++) pinch(100, 400);
        // 上下限按适配基准（2）的 1～8 倍
        assertEquals(16, m()[0], 0.001f);
        // Repeated narrowing pinches reach the lower bound, which equals the fit scale of 2.
        for (int i = 0; i < 6; i++) pinch(400, 180);
        assertEquals(2, m()[0], 0.001f);

        float[] before = m();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 120);
        touch(MotionEvent.ACTION_MOVE, 160, 140);
        touch(MotionEvent.ACTION_UP, 160, 140);
        float[] moved = m();
        // The finger moves 60 px right and 40 px down, and the image follows one to one.
        assertEquals(before[1] + 60, moved[1], 0.5f);
        assertEquals(before[2] + 40, moved[2], 0.5f);

        // The 500 ms gap keeps these taps from pairing with the drag's release, and the 60 ms gap
        // between the taps is well inside the system double-tap timeout.
        t += 500;
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        t += 60;
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertArrayEquals(new float[]{2, 100, 0}, m(), 0.001f);

        // 大图的适配基准小于 1：双指放大从基准起算，不跳到 1
        view.setImageBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        pinch(100, 150);
        // For 1000×1000 the fit scale is min(0.4, 0.2) = 0.2. A pinch from 200 px to 300 px
        // multiplies it by about 1.5, to roughly 0.3, which lies inside the 0.22 to 0.5 window.
        assertTrue(m()[0] > 0.22f && m()[0] < 0.5f);
    }
}
