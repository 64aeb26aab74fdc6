/*
 * A horizontal strip of labels that, after a drag or fling ends, slides until the label nearest
 * the middle is centred, and that slides to a label tapped with little finger movement. All timing
 * runs on scrollHandler with 10 ms messages: 100 and 101 poll for the scroll to go quiet, and 102
 * steps the animated move. targetIndex holds the selected label in the child layout's own
 * numbering, and setOriginalIndex and getOriginalIndex map to and from the caller's numbering.
 * Around each move, the view checks whether the label at displayCheckIndex is visible and reports
 * changes, and the end of the move, to the MotionCallback listener.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.caldaro.oishare.R;

import app.util.AppLogger;

public class SnapScrollView extends HorizontalScrollView {
    private static final String TAG = "c";
    /**
     * Index of the selected label in the child layout's numbering; it is -1 until set and is
     * overwritten by getTargetScrollX and getHitScrollX.
     */
    private int targetIndex;
    /**
     * True while a finger is down; it keeps onScrollChanged from starting stop detection.
     */
    private boolean touching;
    private float downX;
    private float upX;
    /**
     * Last state returned by getTargetDisplay; callbacks run only when a new state differs from
     * it.
     */
    private int displayState;
    /**
     * A value of -1 turns off the visibility check in checkDisplayStateOfTarget.
     */
    private int displayCheckIndex;
    /**
     * Cleared by setTargetIndex so that the next onDraw jumps straight to the target's scroll
     * position.
     */
    private boolean initialized;
    /**
     * Set by each scroll change that reaches detectScrollChanged and cleared by message 100; if it
     * is still false 10 ms later, message 101 treats the scroll as stopped.
     */
    private boolean autoScrolling;
    /**
     * Guards message 102: a queued step does nothing once this is false.
     */
    private boolean moveScheduled;
    private SnapScrollView self;
    private MotionCallback scrollListener;
    private CustomTextViewLayout contentLayout;
    private ScrollHandler scrollHandler;

    public SnapScrollView(Context context, String[] labels) {
        super(context);
        targetIndex = -1;
        touching = false;
        downX = 0.0F;
        upX = 0.0F;
        displayState = 0;
        displayCheckIndex = -1;
        initialized = false;
        autoScrolling = false;
        moveScheduled = false;
        self = null;
        scrollListener = null;
        contentLayout = null;
        scrollHandler = new ScrollHandler() {
            public void handleMessage(Message msg) {
                SnapScrollView v = (SnapScrollView) msg.obj;
                if (v != null) {
                    switch (msg.what) {
                        default:
                            break;
                        // Clears the flag and looks again in 10 ms; any scroll change in between
                        // sets it again.
                        case 100: {
                            v.autoScrolling = false;
                            sendMessageDelayed(obtainMessage(101, msg.obj), 10L);
                            return;
                        }
                        // Keeps polling while scroll changes keep arriving; once a 10 ms window
                        // passes with none, polling stops and the snap starts.
                        case 101:
                            if (v.autoScrolling) {
                                sendMessageDelayed(obtainMessage(101, msg.obj), 10L);
                            } else {
                                removeMessages(101);
                                v.onScrollStopped();
                            }
                            return;
                        // One animation step: arg1 is the current scroll x and arg2 the target,
                        // and each new message carries the updated position until the two match.
                        case 102:
                            removeMessages(102);
                            if (v.moveScheduled) {
                                msg.arg1 = v.moveScroll(msg.arg1, msg.arg2);
                                v.moveScheduled = msg.arg1 != msg.arg2;
                                if (v.moveScheduled) {
                                    sendMessageDelayed(obtainMessage(102, msg.arg1, msg.arg2, msg.obj), 10L);
                                    return;
                                }
                            }
                            break;
                    }
                }
            }
        };
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "CustomScrollView");
        }
        self = this;
        super.setHorizontalScrollBarEnabled(false);
        int px = context.getResources().getDimensionPixelSize(R.dimen.scroll_contents_margin);
        super.setPadding(px, px, px, px);
        contentLayout = new CustomTextViewLayout(context, labels);
        super.addView(contentLayout, new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
        // Returns false so the scroll view still gets every event for its own dragging and
        // flinging; this listener only watches.
        super.setOnTouchListener(new android.view.View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(SnapScrollView.TAG, "onTouch");
                }
                if (self != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            self.stopAutomaticScroll();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            self.touching = false;
                            self.upX = event.getX();
                            // A tap with under 50 px between down and up selects the touched
                            // label; a longer drag returns -1 and waits for the scroll to stop
                            // instead.
                            int targetScrollX = self.getTouchTargetX(event.getX(), event.getY());
                            if (targetScrollX >= 0) {
                                self.scheduleAutomaticScroll(self.getScrollX(), targetScrollX, true);
                            } else {
                                self.detectScrollChanged();
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            self.touching = true;
                            self.downX = event.getX();
                            self.stopAutomaticScroll();
                            break;
                    }
                    self.dispatchTouchToListener(event);
                }
                return false;
            }
        });
    }

    /**
     * Starts a move only when both positions are 0 or more, so the -1 returned without a label
     * layout starts nothing.
     */
    private void scheduleAutomaticScroll(int from, int to, boolean fistMove) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setAutomaticScroll");
        }
        if (from >= 0 && to >= 0) {
            moveScrollFirst(from, to);
        }
    }

    /**
     * Moves a fifth of the remaining distance, or 1 px once 5 px or less remain, so the motion
     * slows near the end and never overshoots. Example: going from 0 to 100 passes 20, 36 and 48,
     * and the last few steps are 1 px each.
     */
    private int stepScrollTowards(int current, int target) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setScrollXForMove");
        }

        if (current != target) {
            int absDistance = Math.abs(current - target);
            int step = 1;

            if (absDistance > 5) {
                step = absDistance / 5;
            }

            if (current >= target) {
                step = -step;
            }
            current += step;

            scrollTo(current, 0);
        }

        return current;
    }


    /**
     * Cancels stop polling and any snap in progress; a queued message 102 stays in the queue but
     * does nothing once moveScheduled is false.
     */
    private void stopAutomaticScroll() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "stopAutomaticScroll");
        }
        scrollHandler.removeMessages(100);
        scrollHandler.removeMessages(101);
        autoScrolling = false;
        moveScheduled = false;
    }

    /**
     * Runs on every scroll change made without a finger down, so during a fling it queues a new
     * message 100 each time, and only the final quiet period ends the polling.
     */
    private void detectScrollChanged() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "DetectScrollChanged");
        }

        autoScrolling = true;

        Message msg = new Message();
        msg.what = 100;
        msg.obj = this;

        scrollHandler.sendMessageDelayed(msg, 10L);
    }

    /**
     * Half the view width, the offset used to centre a label.
     */
    private int getWidthOffset() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getWidthOffset");
        }
        return super.getWidth() / 2;
    }

    /**
     * Reports only transitions to -1 (out of range) or 1 (in range). displayState starts at 0, so
     * the first result of either value fires its callback.
     */
    private void checkDisplayStateOfTarget() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "checkDisplayStateOfTarget");
        }
        if (hasCustomTextViewLayout() && getDisplayCheckIndex() >= 0) {
            CustomTextViewLayout layout = (CustomTextViewLayout) super.getChildAt(0);
            int state = layout.getTargetDisplay(getDisplayCheckIndex(), super.computeHorizontalScrollOffset(), super.getWidth(), super.computeHorizontalScrollRange());
            if (state != displayState) {
                switch (state) {
                    default:
                        break;
                    case -1:
                        onTargetOutOfDisplayRange();
                        break;
                    case 1:
                        onTargetIntoDisplayRange();
                        break;
                }
            }
            displayState = state;
        }
    }

    /**
     * Highlights the label and returns the scroll x that layout.getTargetX gives for it using half
     * the view width; returns -1 without a label layout.
     */
    private int getScrollXFromIndex(int index) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getScrollXFromIndex");
        }

        int targetScrollX = -1;
        int widthOffset = getWidthOffset();
        if (hasCustomTextViewLayout()) {
            CustomTextViewLayout layout = (CustomTextViewLayout) super.getChildAt(0);
            layout.applyColorToTextView(index);
            targetScrollX = layout.getTargetX(index, widthOffset, super.computeHorizontalScrollRange());
        }
        return targetScrollX;
    }

    /**
     * The hit point is the up position, while the 50 px test uses the recorded downX and upX: a
     * down at 100 and an up at 130 count as a tap.
     */
    private int getTouchTargetX(float hitX, float hitY) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "GetTouchTargetX");
        }
        return Math.abs(downX - upX) >= 50F ? -1 : self.getHitScrollX(hitX, hitY);
    }

    private boolean hasCustomTextViewLayout() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "hasCustomTextViewLayout");
        }
        // Matches the first child by simple class name rather than with instanceof.
        return super.getChildCount() > 0 && super.getChildAt(0).getClass().getSimpleName().equals(CustomTextViewLayout.class.getSimpleName());
    }

    /**
     * When the positions are equal, it runs the visibility check and reports the stop instead of
     * moving. A step that lands on the target ends message 102 without doing this, but its
     * scrollTo calls feed detectScrollChanged, so the settle pass that follows schedules a
     * zero-length move, and the report comes then.
     */
    private int moveScroll(int current, int target) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "moveScroll");
        }

        if (current == target) {
            checkDisplayStateOfTarget();
            onAutomaticScrollStopped();
            return current;
        }

        return stepScrollTowards(current, target);
    }

    private void moveScrollFirst(int from, int to) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "moveScrollFirst");
        }
        // Drops any queued step so that only one move runs at a time.
        scrollHandler.removeMessages(102);
        moveScheduled = true;
        Message msg = new Message();
        msg.what = 102;
        msg.obj = this;
        msg.arg1 = from;
        msg.arg2 = to;
        scrollHandler.sendMessageDelayed(msg, 10L);
    }

    protected void onTargetOutOfDisplayRange() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onTargetOutOfDisplayRange");
        }
        if (scrollListener != null) {
            scrollListener.onCancelGesture();
        }
    }

    protected void dispatchTouchToListener(MotionEvent event) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onTouch");
        }
        if (scrollListener != null) {
            scrollListener.onTouch(event);
        }
    }

    public void setContentAlpha(int textAlpha, int backgroundAlpha) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setAlpha");
        }
        // The background is black with the given alpha; 0 makes it fully transparent.
        int a = backgroundAlpha;
        int r = Color.red(Color.BLACK);
        int g = Color.green(Color.BLACK);
        int b = Color.blue(Color.BLACK);
        super.setBackgroundColor(Color.argb(a, r, g, b));
        if (hasCustomTextViewLayout()) {
            CustomTextViewLayout layout = (CustomTextViewLayout) super.getChildAt(0);
            layout.setAlphaForText(textAlpha);
            // The text alpha has changed, so the highlight for the current target is applied
            // again.
            layout.applyColorToTextView(getTargetIndex());
        }
    }

    public int getDisplayCheckIndex() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getDisplayCheckIndex");
        }
        return displayCheckIndex;
    }

    /**
     * Maps targetIndex back into the caller's numbering; returns -1 without a label layout.
     */
    public int getOriginalIndex() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getOriginalIndex");
        }
        int originalIndex = -1;
        if (hasCustomTextViewLayout()) {
            CustomTextViewLayout layout = (CustomTextViewLayout) super.getChildAt(0);
            originalIndex = layout.getOriginalIndex(targetIndex);
        }
        return originalIndex;
    }

    protected int getTargetIndex() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getTargetIndex");
        }

        return targetIndex;
    }

    /**
     * Besides returning the scroll x, selects and highlights the label that getTargetIndexByOffset
     * finds for the current scroll offset, so the snap after a fling lands on that label.
     */
    public int getTargetScrollX() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getTargetScrollX");
        }
        int targetScrollX = -1;
        int scrollX = super.getScrollX();
        int widthOffset = getWidthOffset();
        if (hasCustomTextViewLayout()) {
            CustomTextViewLayout layout = (CustomTextViewLayout) super.getChildAt(0);
            targetIndex = layout.getTargetIndexByOffset(scrollX, widthOffset, super.computeHorizontalScrollRange());
            layout.applyColorToTextView(targetIndex);
            targetScrollX = layout.getTargetX(targetIndex, widthOffset, super.computeHorizontalScrollRange());
        }
        return targetScrollX;
    }

    /**
     * Drops every queued scrollHandler message so that none runs against the detached view.
     */
    protected void onDetachedFromWindow() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onDetachedFromWindow");
        }
        scrollHandler.removeMessages(100);
        scrollHandler.removeMessages(101);
        scrollHandler.removeMessages(102);
        super.onDetachedFromWindow();
    }

    public void onDraw(Canvas canvas) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onDraw");
        }
        super.onDraw(canvas);
        // Done during draw, when the width used for centring is known; the jump is immediate, with
        // no animation.
        if (!initialized) {
            scrollTo(getScrollXFromIndex(getTargetIndex()), 0);
            checkDisplayStateOfTarget();
            initialized = true;
        }
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onScrollChanged");
        }
        super.onScrollChanged(l, t, oldl, oldt);
        // Scroll changes under the finger are ignored; stop detection starts after release.
        if (!touching) {
            detectScrollChanged();
        }
    }

    /**
     * Picks the label under the given point, using the current scroll offsets, makes it the target
     * and highlights it; returns -1 without a label layout.
     */
    public int getHitScrollX(float hitX, float hitY) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getHitScrollX");
        }
        int targetScrollX = -1;
        int widthOffset = getWidthOffset();
        if (hasCustomTextViewLayout()) {
            CustomTextViewLayout layout = (CustomTextViewLayout) super.getChildAt(0);
            targetIndex = layout.getTargetIndexByPoint(getScrollX(), super.getScrollY(), hitX, hitY);
            layout.applyColorToTextView(targetIndex);
            targetScrollX = layout.getTargetX(targetIndex, widthOffset, super.computeHorizontalScrollRange());
        }
        return targetScrollX;
    }

    public int getTargetIndexFromOriginalIndex(int index) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getTargetIndexFromOriginalIndex");
        }
        int targetIndexFromOriginalIndex = -1;
        if (hasCustomTextViewLayout()) {
            CustomTextViewLayout layout = (CustomTextViewLayout) super.getChildAt(0);
            targetIndexFromOriginalIndex = layout.getTargetIndexFromOriginalIndex(index);
        }
        return targetIndexFromOriginalIndex;
    }

    public void scrollTo(int scrollX, int scrollY) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "scrollTo");
        }
        super.scrollTo(scrollX, scrollY);
    }

    protected void setBoundHeight(boolean value) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "CustomScrollView.setBoundHeight");
        }
        if (contentLayout != null) {
            contentLayout.setBoundHeight(value);
        }
    }

    public void setDisplayCheckIndex(int index) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setDisplayCheckIndex");
        }
        displayCheckIndex = index;
    }

    /**
     * The mapped index is stored and initialized is cleared, so the view jumps to it on the next
     * draw.
     */
    public void setOriginalIndex(int index) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setOriginalIndex");
        }
        setTargetIndex(getTargetIndexFromOriginalIndex(index));
    }

    public void setScrollViewListener(MotionCallback listener) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setScrollViewListener");
        }
        scrollListener = listener;
    }

    protected void setTargetIndex(int index) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "setTargetIndex");
        }

        targetIndex = index;

        initialized = false;

        super.invalidate();
    }

    protected void onAutomaticScrollStopped() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onAutomaticScrollStopped");
        }
        if (scrollListener != null) {
            scrollListener.onRelease();
        }
    }

    protected void onScrollStopped() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onScrollStopped");
        }
        if (self == null) {
            return;
        }

        // Waits 100 ms, then snaps from the current position to the label nearest the centre; a
        // zero-distance move at that point reports the stop.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                self.scheduleAutomaticScroll(self.getScrollX(), self.getTargetScrollX(), false);
            }
        }, 100L);
    }

    protected void onTargetIntoDisplayRange() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "onTargetIntoDisplayRange");
        }
        if (scrollListener != null) {
            scrollListener.onPress();
        }
    }

    /**
     * Handler type behind scrollHandler; its messages carry the view in obj, so the handler body
     * works on v.
     */
    private static abstract class ScrollHandler extends Handler {
    }

}
