/*
 * An image view that reports a long press to a listener when a finger stays down, within a 100 px
 * radius, for the system long-press timeout. ACTION_DOWN queues a delayed message on a handler.
 * UP, CANCEL or a move beyond the radius removes that message. If the message is still queued when
 * the delay ends, the handler calls back into the view, which invokes the listener. Every touch
 * event is consumed.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.util.AppLogger;

import java.lang.ref.WeakReference;

public class LongPressImageView extends android.widget.ImageView {

    private static final String TAG = LongPressImageView.class.getSimpleName();
    /**
     * Multiplied by 1, so the delay equals the platform long-press timeout.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout() * 1;

    private View.OnLongClickListener longPressListener = null;
    private LongPressHandler handler = null;
    private PointF downPoint = null;
    /**
     * Squared distance limit, compared against squared deltas so no square root is needed.
     */
    private int tapSlopSquare = 0;

    public LongPressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LongPressImageView");
        }
        init();
    }

    private void doLongPress() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LongPressImageView.doLongPress");
        }
        if (longPressListener != null) {
            longPressListener.onLongClick(this);
        }
    }

    private void init() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LongPressImageView.init");
        }
        // Fixed at 100 px, giving a squared limit of 10000; it is not read from ViewConfiguration.
        int touchSlop = 100;
        tapSlopSquare = touchSlop * touchSlop;
        handler = new LongPressHandler(this);
        downPoint = new PointF();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "初期処理を行いました。" +
                    " mTapSlopSquare: " + tapSlopSquare +
                    " LONG_PRESS_TIMEOUT: " + longPressTimeout);
        }
    }

    private boolean isWithinTapSlop(MotionEvent event) {
        PointF wevTapPoint = new PointF(event.getX(), event.getY());
        float deltaX = wevTapPoint.x - downPoint.x;
        float deltaY = wevTapPoint.y - downPoint.y;
        float distance = (deltaX * deltaX) + (deltaY * deltaY);
        // The comparison is strictly less-than, so a move of 60 by 80 gives 3600 + 6400 = 10000,
        // counts as outside, and cancels.
        if (distance < tapSlopSquare) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                if (longPressListener != null) {
                    // Removing a pending message first keeps only one timer running per press.
                    if (handler.hasMessages(LongPressHandler.LONG_PRESS)) {
                        handler.removeMessages(LongPressHandler.LONG_PRESS);
                    }
                    // Queued only when a listener is set; the down point is recorded either way.
                    handler.sendEmptyMessageDelayed(LongPressHandler.LONG_PRESS, longPressTimeout);
                }
                downPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // (0, 0) marks no active press, and MOVE treats any point with x or y at or below
                // 0 as unset.
                downPoint.set(0, 0);
                if (handler.hasMessages(LongPressHandler.LONG_PRESS)) {
                    handler.removeMessages(LongPressHandler.LONG_PRESS);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Re-anchors at the current point when no down was recorded, which also happens
                // after a real down on the left or top edge.
                if (downPoint.x <= 0 || downPoint.y <= 0) {
                    downPoint.set(event.getX(), event.getY());
                }
                if (!isWithinTapSlop(event) && handler.hasMessages(LongPressHandler.LONG_PRESS)) {
                    handler.removeMessages(LongPressHandler.LONG_PRESS);
                    if (AppLogger.isDebugLoggable()) {
                        AppLogger.debug(TAG, "イベントをキャンセルしました。");
                    }
                }
                break;
        }

        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setLongPressListener(OnLongClickListener listener) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "LongPressImageView.setLongPressListener");
        }
        longPressListener = listener;
    }

    /**
     * Holds the view weakly so a queued message does not keep a detached view reachable.
     */
    static class LongPressHandler extends android.os.Handler {
        private static final int LONG_PRESS = 1;

        WeakReference viewRef;

        LongPressHandler(LongPressImageView view) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "LongPressImageView#ViewHander");
            }
            viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "LongPressImageView#ViewHander.handleMessage");
            }
            LongPressImageView view = (LongPressImageView) viewRef.get();
            // The view may already be collected when the delay ends, and the message is then
            // dropped.
            if (view == null) {
                AppLogger.info(TAG, "view is null");
                return;
            }
            view.doLongPress();
        }
    }
}
