/*
 * Draws and drives a vertical seek bar with a thumb drawable: progress 0 sits at the bottom of the
 * padded content area and max sits at the top. Touches are turned into progress by
 * updateProgressFromTouch, and d-pad up and down step it by keyProgressIncrement; both paths go
 * through the inherited updateProgress. refreshThumb and onSizeChanged place the thumb through
 * positionThumb, and onDraw paints it shifted by the padding and thumbOffset. Subclasses supply
 * onTouchStart and onTouchStop, which bracket each touch gesture, and may override
 * notifyKeyProgress, which runs after each key step.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import app.util.StyleableIds;

public abstract class AbsSeekBarThumb extends BaseSeekBar {
    /**
     * When false, onTouchEvent returns false for every event, so the bar ignores touch but still
     * draws.
     */
    boolean touchable = true;
    /**
     * Added to the touch-derived progress only when the touch falls inside the bar between the
     * paddings; touches at or past either end give exactly 0 or max.
     */
    float progressBase;
    private int keyProgressIncrement = 1;
    /**
     * Fraction of full opacity used for the progress drawable while disabled; the default of 0.5
     * gives alpha 127.
     */
    private float disabledAlpha;
    private Drawable thumb;
    private int thumbOffset;

    public AbsSeekBarThumb(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // The thumb is read before the offset on purpose: setThumb resets thumbOffset to half the
        // thumb height, and that value then becomes the default that the offset attribute
        // overrides.
        TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableIds.thumbSeekBarAttrs, defStyle, 0);
        setThumb(a.getDrawable(0));
        setThumbOffset(a.getDimensionPixelOffset(1, getThumbOffset()));
        a.recycle();
        a = context.obtainStyledAttributes(attributeSet, StyleableIds.disabledAlphaAttrs, 0, 0);
        disabledAlpha = a.getFloat(0, 0.5f);
        a.recycle();
    }

    /**
     * viewParent is inherited state; when it is set, the parent is told not to take the rest of
     * the gesture, for example a scrolling container taking a vertical drag.
     */
    private void disallowParentIntercept() {
        ViewParent parent = viewParent;
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Sets the thumb top from scale, where 0 is the bottom and 1 is the top, so the travel is the
     * content height minus the thumb height plus two offsets. Example: height 200, paddings 10 and
     * 10, thumb height 20 and offset 10 give a travel of 180, and scale 0.25 puts the top at 135.
     * An offset of Integer.MIN_VALUE keeps the thumb's current left and right bounds and only
     * moves it vertically.
     */
    private void positionThumb(int height, Drawable thumbDrawable, float scale, int offset) {
        int bottom = height - super.paddingTop - super.paddingBottom;
        int thumbWidth = thumbDrawable.getIntrinsicWidth();
        int thumbHeight = thumbDrawable.getIntrinsicHeight();
        int value = (int) (((float) (bottom - thumbHeight + (thumbOffset * 2))) * (1.0f - scale));
        int left;
        int right;
        if (offset == Integer.MIN_VALUE) {
            Rect bounds = thumbDrawable.getBounds();
            left = bounds.left;
            right = bounds.right;
        } else {
            left = offset;
            right = left + thumbWidth;
        }
        thumbDrawable.setBounds(left, value, right, thumbHeight + value);
    }

    /**
     * Measures the touch from the bottom edge. Example: height 200, paddings 10 each, max 100 and
     * a touch at y 100 give 100 from the bottom, then (100 - 10) / 180 = 0.5, so progress is 50
     * plus progressBase. A touch inside the bottom padding gives 0 and one inside the top padding
     * gives max.
     */
    private void updateProgressFromTouch(MotionEvent motionEvent) {
        int height = getHeight();
        int barHeight = (height - super.paddingTop) - super.paddingBottom;
        int progressHeight = height - ((int) motionEvent.getY());
        float base = 0.0f;
        float relativeProgress;
        int bottom = super.paddingBottom;
        if (progressHeight < bottom) {
            relativeProgress = 0.0f;
        } else if (progressHeight > height - super.paddingTop) {
            relativeProgress = 1.0f;
        } else {
            base = this.progressBase;
            relativeProgress = ((float) (progressHeight - bottom)) / ((float) barHeight);
        }
        updateProgress((int) (base + relativeProgress * ((float) getMax())), true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] stateSet;
        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            // Full alpha while enabled; otherwise disabledAlpha scaled to the 0 to 255 range.
            progressDrawable.setAlpha(isEnabled() ? 255 : (int) (disabledAlpha * 255.0f));
        }
        Drawable drawable = thumb;
        if (drawable != null && drawable.isStateful()) {
            stateSet = getDrawableState();
            thumb.setState(stateSet);
        }
    }

    @Override
    void refreshThumb(float progress, boolean fromUser) {
        Drawable thumbDrawable = thumb;
        if (thumbDrawable != null) {
            positionThumb(getHeight(), thumbDrawable, progress, Integer.MIN_VALUE);
            invalidate();
        }
    }

    public int getKeyProgressIncrement() {
        return keyProgressIncrement;
    }

    public int getThumbOffset() {
        return thumbOffset;
    }

    /**
     * Hook run after each d-pad step that changed progress; it does nothing here.
     */
    void notifyKeyProgress() {
    }

    /**
     * Called on ACTION_DOWN before the first progress update; onTouchStop runs on release or
     * cancel.
     */
    abstract void onTouchStart();

    abstract void onTouchStop();

    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumb != null) {
            canvas.save();
            // Thumb bounds are relative to the content area. With the default offset of half the
            // thumb height, this shift puts the thumb centre exactly on the top content edge at
            // max and on the bottom edge at 0.
            canvas.translate(super.paddingLeft, super.paddingTop - thumbOffset);
            thumb.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad up steps up while below max and d-pad down steps down while above 0; other keys,
        // or a step at the limit, go to the superclass.
        int progress = getProgress();
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && progress > 0) {
                updateProgress(progress - keyProgressIncrement, true);
                notifyKeyProgress();
                return true;
            }
        } else if (progress < getMax()) {
            updateProgress(progress + keyProgressIncrement, true);
            notifyKeyProgress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = 0;
        int dh = 0;
        Drawable d = getCurrentDrawable();
        Drawable thumb = this.thumb;
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        if (d != null) {
            // the track width is computed but not used; the measured width follows the thumb
            Math.max(minWidth, Math.min(maxWidth, d.getIntrinsicWidth()));
            dw = Math.max(thumbWidth, 0);
            // The height is the track's intrinsic height clamped between minHeight and maxHeight.
            dh = Math.max(minHeight, Math.min(maxHeight, d.getIntrinsicHeight()));
        }
        // Padding is added before resolveSize, so with no current drawable the view asks for its
        // padding alone.
        setMeasuredDimension(View.resolveSize(dw + (super.paddingLeft + super.paddingRight), widthMeasureSpec), View.resolveSize(dh + (super.paddingTop + super.paddingBottom), heightMeasureSpec));
    }

    /**
     * Lays out the track and the thumb horizontally inside the content area; trackHeight holds a
     * width, the content width capped at maxWidth. When the thumb is wider than that cap, it
     * starts at minus half the overflow and the track is inset by the same gap on both sides: a
     * thumb of 40 and a cap of 20 give a gap of 10 and a thumb left of -10. Otherwise the track
     * fills the content and the thumb is centred by (cap - thumb width) / 2.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Drawable track = getCurrentDrawable();
        Drawable thumb = this.thumb;
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        int trackHeight = Math.min(maxWidth, (w - super.paddingRight) - super.paddingLeft);
        int max = getMax();
        // A max of 0 or less would divide by zero, so the thumb then sits at the bottom.
        float scale = max > 0 ? ((float) getProgress()) / ((float) max) : 0.0f;
        if (thumbWidth > trackHeight) {
            int gapForCenteringTrack = (thumbWidth - trackHeight) / 2;
            if (thumb != null) {
                positionThumb(h, thumb, scale, gapForCenteringTrack * -1);
            }
            if (track != null) {
                track.setBounds(gapForCenteringTrack, 0, (w - super.paddingRight - super.paddingLeft) - gapForCenteringTrack, (h - super.paddingBottom) - super.paddingTop);
                return;
            }
            return;
        }
        if (track != null) {
            track.setBounds(0, 0, (w - super.paddingRight) - super.paddingLeft, (h - super.paddingBottom) - super.paddingTop);
        }
        int gapForCenteringThumb = (trackHeight - thumbWidth) / 2;
        if (thumb != null) {
            positionThumb(h, thumb, scale, gapForCenteringThumb);
        }
    }

    /**
     * Consumes every event once touch is allowed and the view is enabled, so the whole gesture
     * stays with this view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                onTouchStart();
                updateProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgressFromTouch(event);
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_UP:
                // The final position is applied before the release is handled.
                updateProgressFromTouch(event);
                // falls through
            case MotionEvent.ACTION_CANCEL:
                onTouchStop();
                setPressed(false);
                invalidate();
                break;
        }

        return true;
    }

    public void setKeyProgressIncrement(int increment) {
        // The sign is dropped, so -5 and 5 both step by 5; zero is stored as is, and setMax
        // replaces it.
        if (increment < 0) {
            increment = -increment;
        }
        keyProgressIncrement = increment;
    }

    public synchronized void setMax(int max) {
        super.setMax(max);
        // The zero test comes first, so the division never runs with a zero increment. When key
        // presses would need more than 20 steps to cross the range, the increment becomes max / 20
        // rounded, with a floor of 1: max 1000 with increment 1 becomes 50, while max 10 keeps its
        // increment.
        if (keyProgressIncrement == 0 || getMax() / keyProgressIncrement > 20) {
            setKeyProgressIncrement(Math.max(1, Math.round(((float) getMax()) / 20.0f)));
        }
    }

    public void setThumb(Drawable thumbDrawable) {
        if (thumbDrawable != null) {
            // The callback routes the thumb's invalidations to this view, and verifyDrawable
            // accepts them.
            thumbDrawable.setCallback(this);
            // Overwrites any earlier offset, so setThumbOffset must be called after setThumb to
            // take effect.
            thumbOffset = thumbDrawable.getIntrinsicHeight() / 2;
        }
        thumb = thumbDrawable;
        invalidate();
    }

    public void setThumbOffset(int thumbOffset) {
        this.thumbOffset = thumbOffset;
        invalidate();
    }

    protected boolean verifyDrawable(Drawable who) {
        return who == thumb || super.verifyDrawable(who);
    }
}
