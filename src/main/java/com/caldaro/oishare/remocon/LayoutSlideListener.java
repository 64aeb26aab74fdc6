/*
 * Animation listener that hides the given layout when its animation ends; the start and repeat
 * callbacks only log. LivebulbTimer attaches it to the 1 ms slide-up of the camera property area,
 * so that area is gone right after the slide.
 */
package com.caldaro.oishare.remocon;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import app.util.AppLog;

class LayoutSlideListener implements Animation.AnimationListener {

    @SuppressWarnings("unused")
    final LivebulbTimer timer;
    final LinearLayout layout;

    LayoutSlideListener(LivebulbTimer timer, LinearLayout layout) {
        this.timer = timer;
        this.layout = layout;

    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.setRecview#PersonalTimer.startTimer#AnimationListener.onAnimationStart");
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.setRecview#PersonalTimer.startTimer#AnimationListener.onAnimationRepeat");
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.setRecview#PersonalTimer.startTimer#AnimationListener.onAnimationEnd");
        }
        // Hiding at the end rather than the start lets the slide play before the layout
        // disappears. LivebulbTimer.killTimer makes the layout visible again.
        layout.setVisibility(View.GONE);
    }

}
