/*
 * Keeps the movie shutter ring blinking. Each fade-out that MovieTimer starts on shutterRingView
 * ends by starting the timer's fade-in on the same view, so every pair makes one blink.
 */
package com.caldaro.oishare.remocon;

import android.view.animation.Animation;

/**
 * 動画撮影中のシャッターリング点滅用アニメーションのリスナー
 */
class RingLoopListener implements Animation.AnimationListener {
    final MovieTimer movieTimer;

    RingLoopListener(final MovieTimer outerMovieTimer) {
        this.movieTimer = outerMovieTimer;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        // フェードアウト終了後にフェードインを開始
        movieTimer.shutterRingView.startAnimation(movieTimer.fadeInAnim);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
