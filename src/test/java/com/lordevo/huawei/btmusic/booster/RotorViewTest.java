/*
 * Checks both directions of the rotor on a 200 by 200 layout: a percentage sets the knob image's
 * rotation, and a drag from the centre turns the knob and reports a percentage to the listener.
 * Angles are read back from the rotating child's image matrix.
 */
package com.lordevo.huawei.btmusic.booster;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lordevo.huawei.btmusic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotorViewTest {

    private RotorView rotor;
    private final List<Integer> reported = new ArrayList<>();

    @Before
    public void setUp() {
        rotor = new RotorView(RuntimeEnvironment.getApplication(), R.drawable.stator7, R.drawable.rotorn, 200, 200);
        rotor.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rotor.layout(0, 0, 200, 200);
        rotor.setListener(reported::add);
    }

    private float angle() {
        float[] v = new float[9];
        ((ImageView) rotor.getChildAt(1)).getImageMatrix().getValues(v);
        // atan2 of the y skew and the x scale gives the matrix's rotation, rounded to whole
        // degrees.
        return Math.round(Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])));
    }

    /** A finger put on the knob's centre and dragged to (x, y). */
    private void drag(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Every gesture starts at the centre (100, 100), so the angle depends only on where the
        // finger moves.
        rotor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        rotor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        rotor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void percentageMapsToAngleFromMinus150To150() {
        rotor.setRotorPercentage(0);
        assertEquals(-150, angle(), 0);
        rotor.setRotorPercentage(50);
        assertEquals(0, angle(), 0);
        rotor.setRotorPercentage(100);
        // The angle is percent * 3 - 150: 0 gives -150, 50 gives 0 and 100 gives 150.
        assertEquals(150, angle(), 0);
    }

    @Test
    public void dragTurnsRotorAndReportsPercentageOutsideBottomGap() {
        drag(200, 100); // right of centre: 90 degrees
        assertEquals(90, angle(), 0);
        drag(100, 0); // top: 0 degrees
        drag(0, 100); // left: -90 degrees
        assertEquals(-90, angle(), 0);
        drag(100, 200); // bottom, inside the gap between 150 and 210: ignored
        assertEquals(-90, angle(), 0);
        // Reported values invert that mapping as (angle + 150) / 3: 90 gives 80, 0 gives 50 and
        // -90 gives 20; the bottom drag reports nothing.
        assertEquals(Arrays.asList(80, 50, 20), reported);
    }
}
