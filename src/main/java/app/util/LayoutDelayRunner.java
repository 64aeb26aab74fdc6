/*
 * Attaches a global layout listener to one view at a time and debounces its layout passes with a
 * one-shot PeriodicTimer. After the action runs, reset detaches the listener and clears the
 * action, pass count and timer.
 */
package app.util;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs an action once layout has settled: 100 ms after the last layout pass,
 * or right away once more passes than allowed have been seen.
 */
public class LayoutDelayRunner {
    Runnable action = null;
    private PeriodicTimer timer = null;
    private int maxLayoutPasses = 10;
    private int layoutPasses = 0;
    View view = null;

    private void cancelTimer() {
        if(this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            layoutPasses++;

            // With the default 10, the 11th pass since the last reset runs the action at once;
            // with no action set, passes only rearm the timer.
            if(maxLayoutPasses < layoutPasses && action != null) {
                action.run();
                reset();
            } else {
                // Cancelling first means only the timer from the latest pass can fire.
                cancelTimer();
                timer = new PeriodicTimer() {
                    @Override
                    protected void onFire() {
                        if(action != null) {
                            action.run();
                        }

                        layoutPasses = 0;
                        timer = null;
                        reset();
                    }
                };

                timer.scheduleOnce(100);
            }
        }
    };

    public void reset() {
        action = null;
        layoutPasses = 0;

        if(view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            view = null;
        }

        cancelTimer();
    }

    public void setMaxLayoutPasses(int max) {
        maxLayoutPasses = max;
    }

    public void waitForLayout(View target, Runnable afterLayout) {
        // Switching to a new view detaches from the old one but keeps the pass count and any
        // pending timer.
        if(view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        view = target;
        action = afterLayout;

        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
}
