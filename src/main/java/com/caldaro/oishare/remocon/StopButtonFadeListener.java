/*
 * Chains the stop button ring fades: when the fade-out started by StopButtonTimer.tick ends, the
 * timer's fade-in starts on the same ring, giving one 500 ms dip.
 */
package com.caldaro.oishare.remocon;

import android.view.animation.Animation;

class StopButtonFadeListener implements Animation.AnimationListener {

    final StopButtonTimer timer;

    StopButtonFadeListener(StopButtonTimer timer) {
        this.timer = timer;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        timer.ringView.startAnimation(timer.fadeInAnimation);
    }

}
