/*
 * Wraps one SnapScrollView in a frame, with a foreground drawable that fills the whole frame over
 * the scrolling labels. Index calls are forwarded to the scroll view in the caller's original
 * numbering, which the scroll view maps to its own. The MotionCallback methods here only write
 * debug log lines; a listener passed to setScrollViewListener is handed to the scroll view and
 * receives its press, release, cancel and touch events.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldaro.oishare.R;

import app.util.AppLogger;

public class SnapScrollLayout extends FrameLayout implements MotionCallback {
    private static final String TAG = "d";
    private SnapScrollView scrollView = null;

    public SnapScrollLayout(Context context, String[] items, int defaultItemIndex) {
        super(context);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "CustomScrollViewLayout");
        }
        setupScrollView(context, items, defaultItemIndex);
    }

    /**
     * Called once from the constructor; the scroll view starts on defaultItemIndex and shows it
     * from its first draw.
     */
    private void setupScrollView(Context context, String[] items, int defaultItemIndex) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setCustomScrollView");
        }
        scrollView = new SnapScrollView(context, items);
        scrollView.setOriginalIndex(defaultItemIndex);
        // The text is fully opaque and the black background fully transparent.
        scrollView.setContentAlpha(255, 0);
        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        super.addView(scrollView, layoutParams);
        ImageView ivDisplayingItem = new ImageView(context);
        ivDisplayingItem.setImageResource(R.drawable.mobile_photoshare_top_item_area);
        Drawable dr = ivDisplayingItem.getDrawable();
        // Only the drawable is taken from the ImageView; the ImageView itself is never added to
        // the layout.
        super.setForeground(dr);
        super.setForegroundGravity(Gravity.FILL);
    }

    public void onPress() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onTargetIntoDisplayRange");
        }

    }

    public void onRelease() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onAutomaticScrollStopped");
        }

    }

    public void onCancelGesture() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onTargetOutOfDisplayRange");
        }

    }

    public void onTouch(MotionEvent motionEvent) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onTouch");
        }

    }

    /**
     * Converts the caller's original index to the scroll view's own index before storing it; the
     * scroll view checks whether that item is in view only when the stored index is 0 or more.
     * Returns false only when there is no scroll view.
     */
    public boolean setDisplayCheckIndexFor(int customIndex) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setDisplayCheckIndex");
        }
        if (scrollView == null) {
            return false;
        }
        customIndex = scrollView.getTargetIndexFromOriginalIndex(customIndex);
        scrollView.setDisplayCheckIndex(customIndex);
        return true;
    }

    /**
     * Takes an original index; the scroll view jumps to it on its next draw instead of animating.
     */
    public boolean setTargetIndex(int index) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setTargetIndex");
        }
        if (scrollView == null) {
            return false;
        } else {
            scrollView.setOriginalIndex(index);
            return true;
        }
    }

    /**
     * Returns -1 when there is no scroll view; otherwise returns what the scroll view maps back,
     * which is also -1 when it has no label layout.
     */
    public int getTargetIndex() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getTargetIndex");
        }

        if (scrollView == null) {
            return -1;
        } else {
            return scrollView.getOriginalIndex();
        }
    }

    public void setBoundHeight(boolean value) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "CustomScrollViewLayout.setBoundHeight");
        }
        if (scrollView == null) {
            return;
        } else {
            scrollView.setBoundHeight(value);
            return;
        }
    }

    public void setScrollViewListener(MotionCallback callback) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setScrollViewListener");
        }
        if (scrollView != null) {
            scrollView.setScrollViewListener(callback);
        }
    }
}
