/*
 * Draws a circular color picker and turns touch drags into two integers: a step around the dial
 * (30 steps of 12 degrees, step 0 at the top) and a level out from the center (0 to 7 rings). init
 * derives all geometry from the bitmap resources. onTouchEvent feeds drags through updateLevel and
 * updateAngle, which snap to the nearest ring and step, move the knob, recolor the paints and
 * notify ColorChangeListener on a change. Step 0 keeps baseColor, other steps take a hue from
 * colorAtAngle, and the shown tint sits level/8 of the way from baseColor to that hue.
 */
package com.caldaro.oishare.palette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caldaro.oishare.R;

import params.EditParams;

/**
 * This view draws a circular custom control for color selection.
 */
public class ColorCreatorDial extends View {

    public interface ColorChangeListener {
        void onColorChanged(int stepIndex, int level);
    }

    /**
     * Optional; when null, changes still redraw but no one is told.
     */
    private ColorChangeListener callback;

    // The view size
    private int size = 540;
    private Bitmap wheelBitmap;
    private Bitmap wheelActiveBitmap;
    private Bitmap knobBitmap;
    private Bitmap knobActiveBitmap;
    private Bitmap centerBitmap;
    private Bitmap handleBitmap;
    private int handleSize;
    private float handleRingRadius;
    private float halfHandleSize;
    private int strokeSize;
    private int circleRadius;
    private float stepSpacing;
    private float outerRadius;
    private float centerX;
    private float centerY;
    private float knobRadius;
    private int angleStep;
    private float selectorRadius;
    private Paint bitmapPaint;
    private Paint whitePaint;
    private Paint strokePaint;
    private Paint dotPaint;
    private Paint centerPaint;
    private RectF wheelBounds;
    private RectF knobBounds;

    /**
     * 0 while step 0 is selected, drawing the wheel bitmaps; 1 for any other step, drawing the
     * knob bitmaps stretched over the wheel bounds.
     */
    private int mode = 0;
    private int spareMode = 0;
    /**
     * Set on a down or move inside the dial and cleared on lift, cancel or a touch outside it;
     * while set, onDraw shows the active bitmaps and the handle.
     */
    private boolean dragging = false;
    private PointF touchStart;
    private int touchStartAngle;
    private int baseColor = 0xFF808080;
    /**
     * Hue of the current step before the level blend; equals baseColor at step 0, and colorAtAngle
     * also writes it.
     */
    private int currentColor;

    public void setCompare(boolean locked) {
        this.compareLocked = locked;
    }

    /**
     * While true, onTouchEvent consumes touches without changing any state.
     */
    private boolean compareLocked;
    /**
     * Extra pixels beyond outerRadius where touches still count as on the dial.
     */
    private float touchSlop = 40;

    /*
	 * Knob position and selection state
	 */
    private float knobX;
    private float knobY;
    private int stepIndex;
    private int level;
    private Context context;

    // Initializes the color wheel
    public ColorCreatorDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Linear interpolation between two color channel values (0..1 interpolation value).
     */
    private int lerpChannel(int c, int nc, float t) {
        // t comes in as a fraction in [0, 1): t 0 gives c, and t 0.5 gives the rounded midpoint of
        // the two channel values.
        return c + Math.round(t * (nc - c));
    }

    /**
     * Seven stops spanning six equal segments; the first and last stops are the same, so the hue
     * closes the circle without a jump.
     */
    private static final int[] hueColors = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    /**
     * Absolute difference of two degree values, with separate formulas for pairs on either side of
     * 0 or of ±180; for example hueDistance(30, -40) is 70.
     */
    private int hueDistance(int from, int to) {
        int dist = Math.abs(from - to);
        if(20 > from && from >= 0 && -20 < to && to < 0) {
            dist = from - to;
        }
        else if(180 >= from && from > 160 && -180 < to && to < -160) {
            dist = 360 - from - to;
        }
        return dist;
    }

    private int colorAtAngle(float angle) {
        int result = -1;
        // Turns radians into a fraction of a full turn; a negative angle is wrapped by adding 1,
        // so -π/2 becomes 0.75.
        float pos = (float)(angle / (2.0d * Math.PI));   //[0:1]

        if(pos < 0.0f) pos += 1.0f;

        if(pos <= 0.0f) {
            result = hueColors[0];
        }
        else if(pos >= 1.0f) {
            result = hueColors[hueColors.length - 1];
        }
        else {
            // Scales the fraction onto the six segments: 0.25 becomes 1.5, so i is 1 and each
            // channel is taken halfway between stops 1 and 2.
            pos = pos * (hueColors.length - 1);
            int i = (int)pos;
            pos = pos - i;
            int c = hueColors[i];
            int nc = hueColors[i + 1];
            int a = lerpChannel(Color.alpha(c), Color.alpha(nc), pos);
            int r = lerpChannel(Color.red(c), Color.red(nc), pos);
            int g = lerpChannel(Color.green(c), Color.green(nc), pos);
            int b = lerpChannel(Color.blue(c), Color.blue(nc), pos);
            result = Color.argb(a, r, g, b);
        }
        currentColor = result;
        return result;
    }

    private void drawDots(Canvas canvas){
        for(int k=0; k<7; k++) {

            // Dot k sits k ring spacings out along the selected step's spoke and is tinted k/8 of
            // the way from baseColor to currentColor, so the center dot is baseColor and the last
            // reaches 6/8.
            int col = blendColor(this.baseColor, this.currentColor, k * 1 / 8.D);
            dotPaint.setColor(col);

            // Subtracting 90 degrees puts step 0 straight up, since screen y grows downward; step
            // 5 gives -30 degrees, up and to the right.
            double rad = Math.toRadians(angleStep * stepIndex - 90);
            canvas.drawCircle((((float) (centerX + (stepSpacing * k) * Math.cos(rad)))),
                    (((float) (centerY + (stepSpacing * k) * Math.sin(rad)))),
                    circleRadius, dotPaint);
        }
    }

    /**
     * Maps the handle bitmap's pixel height to a stroke width: heights 55, 73, 110, 146 and 220
     * give 3, 5, 6, 7 and 9, and any other height gives 5.
     */
    private int sizeToStroke(int input){
        int result = 5;
        switch(input){
            case 55:
                result = 3;
                break;
            case 73:
                result = 5;
                break;
            case 110:
                result = 6;
                break;
            case 146:
                result = 7;
                break;
            case 220:
                result = 9;
                break;
            default:;

        }
        return result;
    }

    private void init(Context context) {

        this.context = context;
        this.stepIndex = 0;
        this.level = 4;
        this.mode = 0;
        // (re)fill each resources
        wheelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wheel, null);
        wheelActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wheel_ol, null);
        knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.knob, null);
        knobActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.knob_ol, null);
        centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selector, null);
        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.handle);
        // size starts as the wheel width capped at 540, then grows by the handle height so the
        // handle fits when the knob is on the rim.
        size = wheelBitmap.getWidth();
        if(size >=540) size = 540;

        halfHandleSize = handleBitmap.getHeight()/2.0f;
        handleSize = sizeToStroke(handleBitmap.getHeight());
        strokeSize = handleSize;
        handleRingRadius = (halfHandleSize - (handleSize * 1.4f));
        circleRadius = handleSize/2;
        knobRadius = (centerBitmap.getWidth()-2) * 0.45f /2.0f;
        size += handleBitmap.getHeight();
        // Example with a 540-wide wheel and a 110-high handle: size 650, halfHandleSize 55,
        // outerRadius 270 reduced by 3.5% to 260.55, stepSpacing about 37.2, handleSize 6 and
        // handleRingRadius 55 - 8.4 = 46.6.
        outerRadius = size/2.0f - halfHandleSize;
        outerRadius -= (outerRadius * 0.035f);
        stepSpacing = outerRadius/7.0f;
        wheelBounds = new RectF(halfHandleSize, halfHandleSize, size - halfHandleSize, size - halfHandleSize);
        centerX = size/2.0f + 1;
        centerY = size/2.0f + 1;
        // The knob starts at step 0 and level 4, straight above the center by four ring spacings.
        knobX = centerX;
        knobY = centerY - (level * stepSpacing);
        knobBounds = new RectF();

        knobBounds.set(knobX - centerBitmap.getWidth()/2,knobY - centerBitmap.getHeight()/2,knobX + centerBitmap.getWidth()/2,knobY + centerBitmap.getHeight()/2);
        // degrees per step, 30 steps around the dial
        angleStep = 12;
        selectorRadius = (level * stepSpacing);

        this.currentColor = this.baseColor;

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(handleSize - 2);
        whitePaint.setColor(0xFFFFFFFF);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth((strokeSize * 1.7f));
        strokePaint.setColor(baseColor);
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStrokeWidth(strokeSize);
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStrokeWidth((strokeSize + 3));
        centerPaint.setColor(this.currentColor);
    }

    /**
     * event handlers
     */

    private void onDragTo(float x, float y) {
        // dragging
        updateLevel(x, y);
        // Runs after updateLevel so that, when the step changes, the knob position and tint are
        // recomputed with the level just set.
        updateAngle(x, y);
    }

    /**
     * helpers
     */
    private int angleBetween(float x1, float y1,
                             float x2, float y2) {
        // atan2 already yields (-180, 180] degrees, so % 360 leaves the value as is; the int cast
        // truncates toward zero.
        double a1 = Math.atan2(y2 - y1, x2 - x1);
        double d1 = Math.toDegrees(a1) % 360;
        return (int) (d1);
    }

    private void updateAngle(float x, float y) {
        double radians = Math.atan2(y - centerX, x - centerX);
        // Adding 90 degrees makes the top of the dial 0 with angles growing clockwise; the cast
        // happens before % 360, and negative results are wrapped next.
        int degrees = (int) Math.toDegrees(radians + Math.PI/2) % 360;
        // wrap
        if (degrees < 0)
            degrees += 360;
        // convert angle to step index
        int newStep = degrees / angleStep;
        // round decimal
        if ((degrees % angleStep) >= angleStep / 2)
            newStep += 1;

        // Rounds to the nearest 12-degree step: 100 degrees is step 8 with remainder 4 and stays
        // 8; 354 degrees is 29 with remainder 6, rounds to 30 and wraps to step 0.
        if(newStep >=30) newStep = 0;
        // notify
        if (this.stepIndex != newStep) {

            // Knob, color and callback change only when the step does; moves within one step just
            // redraw.
            this.stepIndex = newStep;
            double rad = Math.toRadians(angleStep * stepIndex - 90);
            knobX = (float) (centerY + level * stepSpacing * Math.cos(rad));
            knobY = (float) (centerY + level * stepSpacing * Math.sin(rad));
            knobBounds.set(knobX - centerBitmap.getWidth()/2,knobY - centerBitmap.getHeight()/2,knobX + centerBitmap.getWidth()/2,knobY + centerBitmap.getHeight()/2);
            if(stepIndex == 0){
                currentColor = baseColor;
                mode = 0;
            }
            else {
                // The hue follows the raw touch angle plus 15 degrees rather than the snapped step
                // angle.
                currentColor = colorAtAngle((float) (radians + Math.toRadians(15)));
                mode = 1;
            }

            // The tint moves level/8 of the way from baseColor to the hue, so level 4 is halfway
            // and level 7 is 7/8.
            int flavor = blendColor(baseColor, currentColor, level*1/8.D);
            strokePaint.setColor(flavor);
            centerPaint.setColor(flavor);
            if (callback != null) {
                callback.onColorChanged(stepIndex, this.level);
            }
        }
        invalidate();
    }

    private void updateLevel(float x, float y){
        int direction = angleBetween(centerX, centerX, x, y);
        // result is not used
        hueDistance(touchStartAngle, direction);
        // Distance in ring spacings, truncated, then rounded up when the remainder is at least
        // half a spacing: with spacing 37.2, a distance of 100 is 2 rings plus 25.6, so level 3.
        // Anything at or past 7 spacings is held at 7.
        int newLevel = (int)(distance(x, y, centerX, centerY) / stepSpacing);
        float radFix = distance(x, y, centerX, centerY) % stepSpacing;
        if(newLevel >= 7)
            newLevel= 7;
        // round decimal
        else if(radFix >= stepSpacing/2)
            newLevel += 1;

        // notify
        if (this.level != newLevel) {

            this.level = newLevel;
            // At level 7 the white ring is drawn handleSize inside outerRadius instead of on it.
            if(level == 7)
                selectorRadius = outerRadius - handleSize;
            else
                selectorRadius = stepSpacing * level;
            double rad = Math.toRadians(angleStep * stepIndex - 90);
            knobX = (float) (centerX + level * stepSpacing * Math.cos(rad));
            knobY = (float) (centerY + level * stepSpacing * Math.sin(rad));

            int flavor = blendColor(baseColor, currentColor, level*1/8.D);
            strokePaint.setColor(flavor);
            centerPaint.setColor(flavor);
            knobBounds.set(knobX - centerBitmap.getWidth()/2,knobY - centerBitmap.getHeight()/2,knobX + centerBitmap.getWidth()/2,knobY + centerBitmap.getHeight()/2);

            if (callback != null) {
                callback.onColorChanged(this.stepIndex, this.level);
            }
        }
        invalidate();
    }

    /**
     * Mixes each RGB channel linearly and truncates; alpha is dropped, so the result is opaque.
     * Example: a red of 100 blended toward 200 at ratio 0.5 gives 150.
     */
    private int blendColor(int from, int to, double ratio) {
        int r = Color.red(to) - Color.red(from);
        int g = Color.green(to) - Color.green(from);
        int b = Color.blue(to) - Color.blue(from);
        return Color.rgb((int)(Color.red(from)+r*ratio),(int)(Color.green(from)+g*ratio),(int)(Color.blue(from)+b*ratio));
    }

    private float distance(float x1, float y1, float x2, float y2) {
        return  (float)Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * API
     */

    public void restoreState(boolean isTemplate){

        // A template starts from step 0 and level 4; otherwise step and level come from the
        // EditParams singleton. Unlike resetToBase, this does not call the callback.
        if(isTemplate){
            this.stepIndex = 0;
            this.level = 4;
        }
        else{
            EditParams ep = EditParams.getInstance();
            this.stepIndex = ep.getStepIndex();
            this.level = ep.getLevel();
        }

        if(this.level == 7) selectorRadius = outerRadius - handleSize;
        else selectorRadius = stepSpacing * level;
        double rad = Math.toRadians(angleStep * stepIndex - 90);
        knobX = (float) (centerX + level * stepSpacing * Math.cos(rad));
        knobY = (float) (centerY + level * stepSpacing * Math.sin(rad));
        knobBounds.set(knobX - centerBitmap.getWidth()/2,knobY - centerBitmap.getHeight()/2,knobX + centerBitmap.getWidth()/2,knobY + centerBitmap.getHeight()/2);
        if(stepIndex == 0){
            currentColor = baseColor;
            mode = 0;
        }
        else{
            // Here the hue comes from the snapped step angle plus 15 degrees.
            currentColor = colorAtAngle((float)(rad + Math.toRadians(15)));
            mode = 1;
        }
        int flavor = blendColor(baseColor, currentColor, level*1/8.D);
        strokePaint.setColor(flavor);
        centerPaint.setColor(flavor);
        invalidate();

    }

    /**
     * Returns to step 0 and level 4, recolors with baseColor and always notifies the callback.
     */
    public void resetToBase(){

        stepIndex = 0;
        level = 4;
        knobX = centerX;
        knobY = centerY - (level * stepSpacing);
        knobBounds.set(knobX - centerBitmap.getWidth()/2,knobY - centerBitmap.getHeight()/2,knobX + centerBitmap.getWidth()/2,knobY + centerBitmap.getHeight()/2);
        currentColor = baseColor;
        mode = 0;
        selectorRadius = level * stepSpacing;
        int flavor = blendColor(baseColor, currentColor, level*1/8.D);
        strokePaint.setColor(flavor);
        centerPaint.setColor(flavor);

        if (callback != null) {
            callback.onColorChanged(stepIndex, this.level);
        }
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is drawn first so the dots, rings and knob layer on top; mode picks wheel or
        // knob artwork, and dragging picks its active variant.
        switch (mode){
            case 0:
                if(dragging)
                    canvas.drawBitmap(wheelActiveBitmap, null, wheelBounds, bitmapPaint);
                else
                    canvas.drawBitmap(wheelBitmap, null, wheelBounds, bitmapPaint);
                break;
            case 1:
                if(dragging)
                    canvas.drawBitmap(knobActiveBitmap, null, wheelBounds, bitmapPaint);
                else
                    canvas.drawBitmap(knobBitmap, null, wheelBounds, bitmapPaint);
                break;
            default:
                canvas.drawBitmap(wheelBitmap, null, wheelBounds, bitmapPaint);
        }

        drawDots(canvas);
        canvas.drawCircle(centerX, centerY, selectorRadius, whitePaint);
        // The handle and its ring appear only during a drag, centered on the knob.
        if(dragging){
            canvas.drawBitmap(handleBitmap, knobX-halfHandleSize, knobY-halfHandleSize, strokePaint);
            canvas.drawCircle(knobX, knobY, handleRingRadius, strokePaint);
        }
        canvas.drawCircle(knobX, knobY, knobRadius, centerPaint);
        // The selector bitmap goes last so it covers the filled knob circle.
        canvas.drawBitmap(centerBitmap, null, knobBounds, bitmapPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The control is square and sized from the wheel bitmap
        int measuredWidth = MeasureSpec.getSize(size);
        // The parent's measure specs are not read; the view asks for size by size as set in init.
        setMeasuredDimension(measuredWidth, measuredWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        // While compareLocked is set, touches are consumed with no state change.
        if(!compareLocked) {
        float dist = distance(x, y, centerX, centerY);
        // Touches within outerRadius plus touchSlop drive the dial; a touch outside ends a drag
        // without changing mode.
        if(dist <= outerRadius + touchSlop){
            // ACTION_DOWN records the start and shows the active artwork; values change only on
            // ACTION_MOVE.
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                touchStart = new PointF(x, y);
                touchStartAngle = angleBetween(centerX, centerY, x, y);
                dragging = true;
                invalidate();

            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE){
                if (!dragging) {
                    dragging = true;
                }
                onDragTo(x, y);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                dragging = false;
                // On lift or cancel, mode is set again from the final step.
                if(stepIndex == 0)
                    mode = 0;
                else
                    mode = 1;
                invalidate();
            }
        }
        else {
            if (dragging) {
                dragging = false;
                invalidate();
            }
        }}

        // Always true, so the view keeps receiving the rest of the gesture even when it ignores
        // it.
        return true;
    }

    public void setCallback(ColorChangeListener callback) {
        this.callback = callback;
    }

}
