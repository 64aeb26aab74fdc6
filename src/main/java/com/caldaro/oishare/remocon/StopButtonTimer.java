/*
 * Blinks the ring around the shutter button for as long as the timer runs, with no end time of its
 * own. startTimer shows the ring and replaces the shutter image with its text label. Each tick
 * starts a fade-out on every second call, and killTimer hides the ring again.
 */
package com.caldaro.oishare.remocon;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppLog;
import com.caldaro.oishare.R;

class StopButtonTimer extends PersonalTimer {

    final RemoconV21Activity activity;

    boolean blinkOn = false;
    ImageView ringView = null;
    AlphaAnimation fadeOutAnimation = null;
    AlphaAnimation fadeInAnimation = null;

    StopButtonTimer(RemoconV21Activity activity) {
        this.activity = activity;
    }

    @Override
    public void killTimer() {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.doCountDown#PersonalTimer.killTimer stopButtonTimer");
        }
        // ringView is set only by startTimer, so a timer killed before starting skips the view
        // reset and just stops the base timer.
        if (null == ringView) {
            super.killTimer();
            return;
        }
        ringView.setVisibility(View.INVISIBLE);
        ringView.clearAnimation();
        blinkOn = false;
        super.killTimer();
    }

    @Override
    protected void tick() {
        // ボタンチカチカ
        if (!blinkOn) {
            // Starting a fade only when blinkOn is false gives one fade-out per two ticks, and
            // StopButtonFadeListener follows it with the fade-in.
            ringView.clearAnimation();
            ringView.startAnimation(fadeOutAnimation);
        }
        blinkOn = !blinkOn;
    }

    @Override
    public void startTimer(int delay, int interval) {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.doCountDown#PersonalTimer.startTimer stopButtonTimer");
        }
        super.startTimer(delay, interval);
        blinkOn = false;
        ringView = (ImageView) activity
                .findViewById(R.id.imageView_shutter_ring_v21);
        ringView.setVisibility(View.VISIBLE);
        // Each fade lasts 250 ms. The shutter image is then hidden and its label shown, and
        // killTimer leaves both as they are.
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(250);
        fadeOutAnimation.setAnimationListener(new StopButtonFadeListener(this));
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(250);

        ((ImageView) activity.findViewById(R.id.imageView_shutter_v21))
                .setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.textView_shutter_v21))
                .setVisibility(View.VISIBLE);
    }

}
