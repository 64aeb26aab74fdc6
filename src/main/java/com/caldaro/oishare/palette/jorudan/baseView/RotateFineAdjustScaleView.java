/*
 * A square view that shows a guide image rotated by the user's circular drag around its center,
 * limited to 20 degrees either way. ACTION_DOWN records the starting touch angle. Each move
 * computes the change since the last angle, clamps the accumulated rotation and passes the applied
 * delta to the RotateListener, and onDraw rotates the canvas by the accumulated angle. The
 * listener also learns when a touch starts and ends, while reset returns the rotation to zero
 * without notifying it.
 */
package com.caldaro.oishare.palette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caldaro.oishare.R;

import java.math.BigDecimal;

public class RotateFineAdjustScaleView extends View {
    private int size = 0;
    private float pivotBase = 0;
    /**
     * Accumulated rotation in degrees, kept within minAngle..maxAngle by onDrag.
     */
    private float angle = 0;
    private float centerX;
    private float centerY;
    private PointF lastTouch;
    /**
     * Angle of the previous touch, from angleBetween, used as the baseline for the next move's
     * delta.
     */
    private float lastTouchAngle;

    private RotateListener listener;

    private Paint paint;
    private Bitmap bitmap;
    private Context context;
    private static int maxAngle = 20;
    private static int minAngle = -20;

    public RotateFineAdjustScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    private void init(Context context) {
        this.context = context;

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_oper_guide01);
        size = bitmap.getWidth();
        pivotBase = size / 2.0f;
        centerX = pivotBase;
        centerY = pivotBase;
        angle = 0;

        lastTouch = new PointF();
        lastTouchAngle = 0;
        paint = new Paint();
        paint.setAntiAlias(true);
    }
    private void onDrag(float x, float y) {
        float nextAngle = angleBetween(x, y, centerX, centerY);

        // Changes under 0.1 degree are ignored and do not advance the baseline, so slow drags
        // accumulate until they pass the threshold.
        if (Math.abs(nextAngle - lastTouchAngle) < 0.1) {
            return;
        }

        float delta = nextAngle - lastTouchAngle;
        // Unwraps the jump where atan2 crosses plus or minus 180: from 179 to -179, the raw delta
        // of -358 becomes +2.
        if (delta > 180) {
            delta -= 360;
        } else if (delta <= -180) {
            delta += 360;
        }
        // Clamping rewrites delta to the rotation actually applied, so the listener's deltas sum
        // to angle: at 18 with a delta of 5, it reports 2 and stops at 20.
        if (angle + delta >= RotateFineAdjustScaleView.maxAngle) {
            delta = RotateFineAdjustScaleView.maxAngle - angle;
            angle = RotateFineAdjustScaleView.maxAngle;
        } else if (angle + delta <= RotateFineAdjustScaleView.minAngle) {
            delta = RotateFineAdjustScaleView.minAngle - angle;
            angle = RotateFineAdjustScaleView.minAngle;
        } else {
            angle = (angle + delta);
        }

        if (listener != null) {
            listener.onRotateDelta(delta);
        }

        lastTouch.set(x, y);
        // The baseline advances to the raw finger angle even when clamped, so reversing direction
        // turns the image back at once.
        lastTouchAngle = nextAngle;
        invalidate();
    }
    private float angleBetween(float x, float y, float centerX, float centerY) {
        // Angle of the vector from the touch point to the center, in degrees -180..180, rounded
        // half up to one decimal.
        double angle = Math.atan2(centerY - y, centerX - x);
        angle = Math.toDegrees(angle) % 360.0;
        BigDecimal bd = new BigDecimal(angle);
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }
    public void reset() {
        angle = 0;
        lastTouch = new PointF();
        lastTouchAngle = 0;
        invalidate();
    }
    public RotateListener getListener() {
        return listener;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rotation is about the bitmap's center; centerX and centerY both come from its width, so
        // a square image is expected.
        canvas.rotate(angle, centerX, centerY);
        canvas.save();
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(size);
        setMeasuredDimension(width, width);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // DOWN sets the baseline, so the first move measures from the touch point rather than from
        // an older angle.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.onTouchingChanged(true);
            }
            lastTouch = new PointF(x, y);
            lastTouchAngle = angleBetween(x, y, centerX, centerY);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            onDrag(x, y);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                listener.onTouchingChanged(false);
            }
            invalidate();
        }

        return true;
    }


    public interface RotateListener {
        void onTouchingChanged(boolean touching);
        void onRotateDelta(float value);
    }
    public void setListener(RotateListener listener) {
        this.listener = listener;
    }
};
