/*
 * A circular dial control: a background tinted by the theme, with a rotor image stacked on top,
 * both centred at the size given to the constructor. Drags reach onScroll through a
 * GestureDetector, which turns the touch point into an angle measured clockwise from the top,
 * rotates the rotor to that angle and reports a percentage to the listener. A band at the bottom,
 * from 150 to 210 degrees, is a dead zone that drags cannot enter. setRotorPercentage does the
 * reverse mapping when code sets the dial directly.
 */
package com.lordevo.huawei.btmusic.booster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

public class RotorView extends RelativeLayout implements GestureDetector.OnGestureListener {
    private ImageView rotorImage;
    private GestureDetector gestureDetector;
    private int rotorWidth;
    private int rotorHeight;
    private Bitmap rotorBitmap;
    private OnRotorChangeListener listener;

    public RotorView(Context context, int backgroundResId, int rotorResId, int width, int height) {
        super(context);

        rotorWidth = 0;
        rotorHeight = 0;
        rotorWidth = width;
        rotorHeight = height;
        ImageView background = new ImageView(context);


        int myTheme = loadTheme(context);

        // Themes 0, 1 and 3 tint the background white; any other value, including a missing
        // preference's other settings, tints it black.
        if (myTheme == 0 | myTheme == 1 | myTheme == 3) {
            background.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white));
        } else {
            background.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.black));
        }

        background.setImageResource(backgroundResId);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(background, imageParams);


        // rotorResId must decode to a bitmap, or the size reads below fail.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), rotorResId);

        // Scales the rotor bitmap to exactly the requested size, so a 400-pixel bitmap shown at
        // 200 gets a factor of 0.5; the rotation later pivots on the centre of this size.
        float scaleWidth = ((float) width) / bitmap.getWidth();
        float scaleHeight = ((float) height) / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        rotorBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        rotorImage = new ImageView(context);
        rotorImage.setImageBitmap(rotorBitmap);
        RelativeLayout.LayoutParams rotorParams = new RelativeLayout.LayoutParams(width, height);
        rotorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(rotorImage, rotorParams);

        rotorImage.setImageBitmap(rotorBitmap);
        gestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Gives the angle of a point in unit coordinates around the centre (0.5, 0.5), in degrees from
     * -180 to 180.
     */
    private float angleOf(float x, float y) {
        return (float) -(Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f)));
    }

    private int loadTheme(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("mytheme", 0);
    }

    public void setListener(final OnRotorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returning true claims the touch stream, so the detector goes on receiving the moves that
     * lead to onScroll.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        float x = motionEvent.getX() / (float) this.getWidth();
        float y = motionEvent.getY() / (float) this.getHeight();

        float angle = angleOf((1.0f - (x)), 1.0f - (y));
        return true;
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent,
                           float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent,
                            float distanceX, float distanceY) {
        float x = moveEvent.getX() / (float) this.getWidth();
        float y = moveEvent.getY() / (float) this.getHeight();
        // Flipping both axes puts 0 at the top and makes angles grow clockwise: the middle of the
        // right edge gives 90, the middle of the left edge gives -90, and the bottom centre gives
        // 180 or -180.
        x = 1.0f - x;
        y = 1.0f - y;

        float rawAngle = angleOf(x, y);
        if (Float.isNaN(rawAngle)) {
            return false;
        }

        float angle = rawAngle;
        // Wraps the angle into 0 to 360 so the dead-zone test is one range; for example, -90
        // becomes 270.
        if (angle < 0.0f) {
            angle = 360.0f + angle;
        }

        // The band edges 150 and 210 are rejected too, so the raw angles that pass lie strictly
        // between -150 and 150.
        if (angle > 210.0f || angle < 150.0f) {
            setRotorPosAngle(angle);

            // The percentage is taken from the signed angle (-150..150).
            int percent = (int) ((rawAngle + 150.0f) / 3.0f);
            // A raw angle of 90 gives 80 and a raw angle of 0 gives 50; because the range is open
            // and the cast truncates, the percentage runs from 0 to 99.
            if (listener != null) {
                listener.onRotorChanged(percent);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    /**
     * Taps are consumed without moving the dial, so only drags change the value.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        float x = event.getX() / (float) this.getWidth();
        float y = event.getY() / (float) this.getHeight();

        float angle = angleOf((1.0f - (x)), 1.0f - (y));

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setRotorPercentage(int percentage) {
        // The inverse of the onScroll mapping: 0 gives -150 (stored as 210), 50 gives 0 and 100
        // gives 150.
        int degrees = (percentage * 3) - 150;
        if (degrees < 0) {
            degrees += 360;
        }

        setRotorPosAngle(degrees);
    }

    public void setRotorPosAngle(float angle) {
        // Rejects only angles strictly inside the bottom band; unlike in onScroll, the edges 150
        // and 210 are accepted here.
        if (!(angle >= 210 || angle <= 150))
            return;
        // Angles above 180 are turned back into negative ones so the rotor turns counterclockwise:
        // 270 becomes -90 and 210 becomes -150.
        if (angle > 180) {
            angle -= 360;
        }

        Matrix matrix = new Matrix();
        // The MATRIX scale type is needed for setImageMatrix to take effect; the pivot uses
        // integer halves of the rotor size.
        rotorImage.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postRotate(angle, rotorWidth / 2, rotorHeight / 2);
        rotorImage.setImageMatrix(matrix);
    }

    /**
     * Receives each percentage that onScroll computes while the dial is dragged.
     */
    interface OnRotorChangeListener {
        void onRotorChanged(int percent);
    }
}
