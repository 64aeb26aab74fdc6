/*
 * A vertical seek bar that forwards its superclass's thumb and touch callbacks to one optional
 * listener. Each thumb refresh reports the current progress, and touch start and stop are reported
 * as tracking start and stop.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalSeekBar extends AbsSeekBarThumb {

    /**
     * Null until set; every callback checks it, so events before then reach no one.
     */
    private OnVerticalSeekBarChangeListener listener;
    public interface OnVerticalSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(VerticalSeekBar seekBar);
        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekBarChangeListener(OnVerticalSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    void refreshThumb(float top, boolean isTouch) {
        super.refreshThumb(top, isTouch);

        if (listener != null) {
            // Progress is read after the superclass has moved the thumb, and isTouch is passed on
            // as fromUser.
            listener.onProgressChanged(this, getProgress(), isTouch);
        }
    }

    @Override
    void onTouchStart() {
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }
    }

    @Override
    void onTouchStop() {
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }
}
