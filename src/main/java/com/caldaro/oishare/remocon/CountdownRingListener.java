/*
 * Turns each fade-out that the countdown timer starts on its ring view into a full blink: when the
 * fade-out ends, it starts the timer's fade-in on that same view.
 */
package com.caldaro.oishare.remocon;

import android.view.animation.Animation;

/**
 * セルフタイマー用アニメーションのリスナー
 */
class CountdownRingListener implements Animation.AnimationListener {
    final CountdownTimer timer;

    CountdownRingListener(final CountdownTimer outerTimer) {
        this.timer = outerTimer;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        // フェードアウト終了後にフェードインを開始
        timer.ringView.startAnimation(timer.fadeInAnim);
    }

    @Override
    public void onAnimationRepeat(Animation anim) {
    }

    @Override
    public void onAnimationStart(Animation anim) {
    }
}
