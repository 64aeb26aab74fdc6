/*
 * Finishes hiding the camera property area when a movie starts. MovieTimer.startTimer attaches
 * this listener to the slide-up animation, and when that animation ends the layout is set GONE so
 * it no longer takes space. MovieTimer.killTimer later makes the area visible again. The start and
 * repeat callbacks only write debug logs.
 */
package com.caldaro.oishare.remocon;

import android.view.animation.Animation;
import android.widget.LinearLayout;

import app.util.AppLog;

/**
 * 動画撮影開始時のカメラプロパティ非表示用アニメーションのリスナー
 */
class PropAreaHideListener implements Animation.AnimationListener {
    final MovieTimer movieTimer;
    final LinearLayout layout;

    PropAreaHideListener(final MovieTimer outerMovieTimer, final LinearLayout outerLayout) {
        this.movieTimer = outerMovieTimer;
        this.layout = outerLayout;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "RemoconV21Activity.setRecviewMovie#AnimationListener.onAnimationEnd");

        // GONE rather than INVISIBLE, so the layout frees its space as well as disappearing.
        layout.setVisibility(android.view.View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "RemoconV21Activity.setRecviewMovie#AnimationListener.onAnimationRepeat");
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "RemoconV21Activity.setRecviewMovie#AnimationListener.onAnimationStart");
    }
}
