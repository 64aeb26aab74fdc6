/*
 * Chains the fades of the live bulb shutter ring: when the fade-out started by LivebulbTimer.tick
 * ends, the timer's fade-in starts, giving one 500 ms dip.
 */
package com.caldaro.oishare.remocon;

import android.view.animation.Animation;

class LivebulbFadeListener implements Animation.AnimationListener {

    final LivebulbTimer timer;

    LivebulbFadeListener(LivebulbTimer timer) {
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
        timer.shutterRingView.startAnimation(timer.fadeInAnimation);
    }

}
