/*
 * When the animation it listens to ends, starts IntervalShutterTimer's fadeInAnimation on that
 * timer's shutterRingView. The repeat and start callbacks do nothing.
 */
package com.caldaro.oishare.remocon;

import android.view.animation.Animation;

/**
 * フェードアウト終了後にフェードインを開始するアニメーションのリスナー
 */
class TimeTextFadeListener implements Animation.AnimationListener {
    final IntervalShutterTimer timer;

    TimeTextFadeListener(final IntervalShutterTimer outerTimer) {
        this.timer = outerTimer;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        timer.shutterRingView.startAnimation(timer.fadeInAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation anim) {
    }

    @Override
    public void onAnimationStart(Animation anim) {
    }
}
