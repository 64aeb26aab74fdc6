/*
 * A circular dial view on which the user drags a knob around a ring to pick one of 18 levels, 20
 * degrees apart, with level 0 at the top. Move events go through handleDrag, which turns the touch
 * point into an angle, snaps it to the nearest level step, places the knob on the ring and swaps
 * in that level's bitmap. Along the way, angleOf recolors the knob through colorForAngle, which
 * writes the shared currentColor field. onDraw reads knobX, knobY, currentColor and the touching
 * and highlighted flags to paint the frame, knob and level graphic. The chosen level reaches the
 * LevelListener only on release after a drag, while setLevel positions the knob without notifying
 * it.
 */
package com.caldaro.oishare.palette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caldaro.oishare.R;

public class PartColorDial extends View {
    private float margin;
    /**
     * Starts at 540, but init replaces it with the frame bitmap's larger side, capped at 540, plus
     * halfSize of room on each side for the knob graphic.
     */
    private int size = 540;
    /**
     * Area the frame bitmap is scaled into: the view square inset by halfSize on every side.
     */
    private RectF bounds;
    /**
     * Distance from the center to the inset frame edge; the knob rides margin inside it, at radius
     * - margin.
     */
    private float radius;
    private float centerX;
    private float centerY;

    private Bitmap backgroundBitmap;
    private Bitmap pressedBitmap;
    private Bitmap levelBitmap;
    private Bitmap centerBitmap;

    private float knobX;
    private float knobY;

    /**
     * Color last computed by colorForAngle, written as a side effect of every call to it and
     * painted into the knob and highlight in onDraw.
     */
    private int currentColor;
    /**
     * Gradient stops for colorForAngle; the first and last entries are equal, so the color is
     * continuous where the normalized angle wraps from 1 back to 0.
     */
    private static final int[] hueColors = {
            0xFFFF0000,
            0xFFFF00FF,
            0xFF0000FF,
            0xFF00FFFF,
            0xFF00FF00,
            0xFFFFFF00,
            0xFFFF0000
    };
    /**
     * Angle between adjacent levels, set to 20 in init; 360 / 20 gives the 18 levels 0 to 17 that
     * loadLevelBitmap maps.
     */
    private int levelStepDegrees;
    private float knobRadius;
    private Paint dialPaint;

    private RectF knobRect;

    private int strokeWidth;
    private int knobSize;
    private int halfSize;
    /**
     * Set by handleDrag on a move within reach of the dial and cleared on release; it selects the
     * pressed frame and gates the listener call.
     */
    private boolean touching = false;


    private Context context;
    private Paint strokePaint;
    private Paint highlightPaint;
    private int highlightRadius;

    /**
     * True while the latest drag point is within radius + tolerance; it makes onDraw add the
     * center bitmap and ring around the knob.
     */
    private boolean highlighted = false;
    private float tolerance = 40; // タッチ反応領域拡張範囲
    private LevelListener listener;

    private int level = 0;

    public PartColorDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * Linear blend of one 0-255 channel: from 255 to 0 at fraction 0.25 it gives 255 +
     * round(-63.75) = 191.
     */
    private int lerpChannel(int color1, int color2, float fraction) {
        return color1 + Math.round(fraction * (color2 - color1));
    }

    /**
     * Maps an angle in radians to a blended color by shifting it 25 degrees, scaling it into 0..1
     * and interpolating between the two neighbouring hueColors stops; the result is also stored in
     * currentColor.
     */
    private int colorForAngle(float angle) {
        double offset = Math.toRadians(25);
        // For -PI/2, the knob's top position: (-1.5708 + 0.4363) / 6.2832 = -0.181, which the wrap
        // below turns into 0.819.
        float normalized = (float)((angle+ offset) / (2 * Math.PI));
        if (normalized < 0) {
            normalized += 1;
        }
        // These guards keep index + 1 inside the table; a normalized value of exactly 1 would
        // otherwise index past the last stop.
        if (normalized <= 0.0F) {
            currentColor = hueColors[0];
            return currentColor;
        }
        if (normalized >= 1.0F) {
            currentColor = hueColors[hueColors.length - 1];
            return currentColor;
        }

        // Seven stops make six segments: 0.819 * 6 = 4.916 gives index 4 and fraction 0.916, a
        // blend mostly of stop 5.
        float scaledPos = normalized * (hueColors.length - 1);
        int index = (int)scaledPos;
        float fraction = scaledPos - (float)index;

        int color1 = hueColors[index];
        int color2 = hueColors[index + 1];

        int a = lerpChannel(Color.alpha(color1), Color.alpha(color2), fraction);
        int r = lerpChannel(Color.red(color1), Color.red(color2), fraction);
        int g = lerpChannel(Color.green(color1), Color.green(color2), fraction);
        int b = lerpChannel(Color.blue(color1), Color.blue(color2), fraction);

        currentColor = Color.argb(a, r, g, b);

        return Color.argb(a, r, g, b);
    }
    /**
     * Decodes a fresh bitmap for a level in 0..17 on every call; handleDrag calls it only when the
     * level changes, while setLevel always does.
     */
    private Bitmap loadLevelBitmap(int level) {
        Bitmap bitmap = null;
        int res = 0;
        switch(level) {
            case 0:
                res = R.drawable.color_slider;
                break;
            case 1:
                res = R.drawable.color_slider_2;
                break;
            case 2:
                res = R.drawable.color_slider_3;
                break;
            case 3:
                res = R.drawable.color_slider_4;
                break;
            case 4:
                res = R.drawable.color_slider_5;
                break;
            case 5:
                res = R.drawable.color_slider_6;
                break;
            case 6:
                res = R.drawable.color_slider_7;
                break;
            case 7:
                res = R.drawable.color_slider_8;
                break;
            case 8:
                res = R.drawable.color_slider_9;
                break;
            case 9:
                res = R.drawable.color_slider_10;
                break;
            case 10:
                res = R.drawable.color_slider_1_mask;
                break;
            case 11:
                res = R.drawable.color_slider_2_mask;
                break;
            case 12:
                res = R.drawable.color_slider_3_mask;
                break;
            case 13:
                res = R.drawable.color_slider_4_mask;
                break;
            case 14:
                res = R.drawable.color_slider_5_mask;
                break;
            case 15:
                res = R.drawable.color_slider_6_mask;
                break;
            case 16:
                res = R.drawable.color_slider_7_mask;
                break;
            case 17:
                res = R.drawable.color_slider_8_mask;
                break;
        }
        bitmap = BitmapFactory.decodeResource(getResources(), res);
        return bitmap;
    }
    /**
     * Picks the ring stroke width from the center bitmap's pixel height, matching the listed
     * heights exactly; any other height falls back to 5.
     */
    private int strokeWidthFor(int bitmapHeight) {
        switch (bitmapHeight) {
            case 55:  return 3;
            case 73:  return 5;
            case 110: return 6;
            case 146:  return 7;
            case 220: return 9;
            default: return 5;
            }
    }

    /**
     * Loads every bitmap once and derives all geometry and paints from their pixel sizes.
     */
    private void init(Context context) {
        this.context = context;

        level = 0;

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_slider_frame, null);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_slider_frame_push, null);
        centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_dial_dial);
        levelBitmap = loadLevelBitmap(level);

        // Worked example: a 540-wide frame and a 110-high center bitmap give halfSize 55, stroke
        // 6, size 650, radius 325 - 55 = 270, bounds 55..595, margin 19.5 and a knob orbit of
        // 250.5.
        size = Math.max(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        if (size >= 540) {
            size = 540;
        }

        halfSize = centerBitmap.getHeight() / 2;
        strokeWidth = strokeWidthFor(centerBitmap.getHeight());
        knobSize = strokeWidth;
        // This is the ring drawn around the knob when highlighted: 55 - 6 * 1.4 = 46.6, truncated
        // to 46 in the example.
        highlightRadius = (int) (halfSize - strokeWidth * 1.4f);
        knobRadius = (levelBitmap.getWidth() -2) * 0.45f / 2;
        size += halfSize*2;
        radius = size / 2 - halfSize;
        bounds = new RectF(halfSize, halfSize, size - halfSize, size - halfSize);
        knobRect = new RectF();

        centerX = size/2.0f;
        centerY = size/2.0f;
        margin = size * 0.03f;
        // The knob starts at level 0, straight above the center on the orbit radius - margin.
        knobX = size/2.0f;
        knobY = centerY - (radius - margin);
        levelStepDegrees = 20;
        // -PI/2 is the top of the dial in screen coordinates, so the initial colors match the
        // level 0 knob position.
        currentColor = colorForAngle((float) -Math.PI / 2);

        dialPaint = new Paint();
        dialPaint.setAntiAlias(true);
        dialPaint.setColor(colorForAngle((float) -Math.PI / 2));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.WHITE);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(knobSize * 1.7f);
        highlightPaint.setColor(colorForAngle((float) -Math.PI / 2));
    }

    /**
     * Touches up to tolerance pixels beyond the ring radius count, including any point inside the
     * ring; farther away, only the highlight is dropped and the knob stays where it was.
     */
    private void handleDrag(float x, float y) {
        if (distance(x, y, centerX, centerY) <= radius + tolerance) {
            touching = true;
            highlighted = true;

            // angleOf returns 0..359 degrees clockwise from the right, because screen y grows
            // downward; adding 90 makes the top 0.
            int angle = angleOf(centerX, centerY, x, y);
            // shift so that level 0 sits at the top of the dial
            angle += 90;
            if (angle >= 360) angle -= 360;
            // Rounds to the nearest 20 degree step, and a remainder of exactly 10 rounds down: a
            // raw angle of 265 becomes 355, level 17 remainder 15, rounded up to 18, which wraps
            // to level 0.
            int levelTotal = angle / levelStepDegrees;
            int levelRemain = angle % levelStepDegrees;
            int addition = 0;
            if (Math.abs(levelRemain) > levelStepDegrees / 2) {
                if (levelRemain > 0) {
                    addition = 1;
                } else if (levelTotal < 0) {
                    addition = -1;
                }
            }
            int newLevel = levelTotal + addition;
            if (newLevel == 18) newLevel = 0;
            // The knob snaps to the level's exact angle rather than following the finger;
            // subtracting 90 undoes the shift, so level 0 lands at -90 degrees, the top.
            angle = levelStepDegrees * newLevel;
            double rads = Math.toRadians(angle - 90);

                // Coordinates are truncated to whole pixels.
                knobX = (int) (centerX + (radius - margin) * Math.cos(rads));
                knobY = (int) (centerY + (radius - margin) * Math.sin(rads));


            // The bitmap is decoded only when the level changes, not on every move event.
            if (level != newLevel) {
                level = newLevel;
                levelBitmap = loadLevelBitmap(level);
            }
            invalidate();
        } else {
            highlighted = false;
            invalidate();
        }
    }

    /**
     * Returns the clockwise screen angle from (x0, y0) to (x, y) in whole degrees 0..359,
     * truncating the fraction. The recolor uses the unrounded atan2 value, so during a drag the
     * color follows the finger rather than the snapped level.
     */
    private int angleOf(float x0, float y0, float x, float y) {
        double angle = Math.atan2(y - y0, x - x0);
        // updates currentColor as a side effect
        colorForAngle((float) angle);
        int angleInDegrees = (int)Math.toDegrees(angle) % 360;
        return angleInDegrees < 0 ? angleInDegrees + 360 : angleInDegrees;
    }
    private float distance(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float)Math.sqrt((dx * dx) + (dy * dy));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is chosen by touching, not highlighted, so it stays pressed while a drag
        // wanders out of reach.
        if (touching) {
            canvas.drawBitmap(pressedBitmap, null, bounds, dialPaint);
        } else {
            canvas.drawBitmap(backgroundBitmap, null, bounds, dialPaint);
        }

        // Both paints take currentColor here, so the knob, highlight and level bitmap reflect the
        // latest colorForAngle result.
        dialPaint.setColor(currentColor);
        highlightPaint.setColor(currentColor);

        canvas.drawCircle(knobX, knobY, knobRadius, dialPaint);
        if (highlighted) {
            canvas.drawBitmap(centerBitmap, knobX-halfSize, knobY-halfSize, highlightPaint);
            canvas.drawCircle(knobX, knobY, highlightRadius, highlightPaint);
        }

        // The level bitmap is centered on the knob at its native size and drawn last, so it sits
        // above the knob and highlight.
        knobRect.set(
                knobX - levelBitmap.getWidth()/2,
                knobY - levelBitmap.getHeight()/2,
                knobX + levelBitmap.getWidth()/2,
                knobY + levelBitmap.getHeight()/2);
        canvas.drawBitmap(levelBitmap, null, knobRect, highlightPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and reports size - margin wide and 5 pixels taller
        // than wide: 650 - 19 = 631 by 636 in the init example.
        int width = MeasureSpec.getSize(size - (int) margin);
        setMeasuredDimension(width, width + 5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Only MOVE, and UP or CANCEL, are handled. A tap with no movement never sets touching,
        // so the listener is not called.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            handleDrag(x, y);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (touching) {
                touching = false;
                if (listener != null) {
                    listener.onLevelSelected((byte)level);
                }
            }
            if (highlighted) {
                highlighted = false;
            }
            invalidate();
        }

        // Returning true for every action, ACTION_DOWN included, keeps the move and release events
        // of the gesture coming to this view.
        return true;
    }
    public void setCallback(LevelListener listener) {
        this.listener = listener;
    }


    /**
     * Places the knob for a level without calling the listener; level should be 0..17 to match
     * loadLevelBitmap. The color comes from the snapped angle, unlike during a drag.
     */
    public void setLevel(byte level) {

        this.level = level;
        levelBitmap = loadLevelBitmap(level);
        int angle = levelStepDegrees * level;
        double rads = Math.toRadians(angle - 90);
        knobX = (int) (centerX + (radius - margin) * Math.cos(rads));
        knobY = (int) (centerY + (radius - margin) * Math.sin(rads));
        // For level 0, rads is -PI/2, giving the same color that init set.
        currentColor = colorForAngle((float) rads);
        invalidate();
    }

    /**
     * Receives the level after the finger lifts, or the gesture is cancelled, following a drag.
     */
    public interface LevelListener {
        void onLevelSelected(byte level);
    }
};
