package com.caldaro.oishare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.ProgressBar;

/**
 * Progress bar base of the drawn-thumb seek bars. It keeps the padding, the size limits and the
 * parent in fields for its subclasses, and turns every progress change into refreshThumb.
 */
public abstract class BaseSeekBar extends ProgressBar {
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int minWidth = 24;
    int maxWidth = 48;
    int minHeight = 24;
    int maxHeight = 48;
    ViewParent viewParent;

    public BaseSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readPadding();
    }

    private void readPadding() {
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        readPadding();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        viewParent = getParent();
    }

    @Override
    protected void onDetachedFromWindow() {
        viewParent = null;
        super.onDetachedFromWindow();
    }

    /**
     * Sets the progress, clamped to 0..max, and moves the thumb to it.
     */
    synchronized void updateProgress(int progress, boolean fromUser) {
        int max = getMax();
        if (progress < 0) {
            progress = 0;
        } else if (progress > max) {
            progress = max;
        }
        super.setProgress(progress);
        refreshThumb(max > 0 ? ((float) progress) / ((float) max) : 0.0f, fromUser);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        int max = getMax();
        refreshThumb(max > 0 ? ((float) getProgress()) / ((float) max) : 0.0f, false);
    }

    /**
     * Called with the progress as a fraction of max after each change.
     */
    void refreshThumb(float scale, boolean fromUser) {
    }
}
