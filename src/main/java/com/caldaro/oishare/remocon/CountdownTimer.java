/*
 * Drives the self-timer countdown on the remote-control screen, where each tick is half a
 * displayed second. The count, the tick parity and the start time live on the activity, and this
 * timer reads and writes them there. startTimer must run first, because it looks up the ring view
 * and builds the two fades that tick and killTimer use. On every even tick the count drops by one,
 * a beep plays and the ring restarts its fade-out, which CountdownRingListener follows with the
 * fade-in. Once the count falls below zero, both the countdown and movie timers are shut down and
 * the ring is hidden.
 */
package com.caldaro.oishare.remocon;

import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppLog;
import com.caldaro.oishare.R;
import app.util.SettingsStore;

import java.util.Locale;

/**
 * セルフタイマー用のリアルタイム実行処理
 */
class CountdownTimer extends PersonalTimer {
    final RemoconV21Activity activity;

    ImageView ringView = null;
    AlphaAnimation fadeOutAnim = null;
    AlphaAnimation fadeInAnim = null;
    /**
     * Read from the "settings.is.timer" setting in startTimer. When true, the countdown shows
     * number images instead of the seconds text, and the ring neither appears nor blinks.
     */
    boolean timerSettingOn = false;
    /**
     * Seconds shown at tick zero; the text display subtracts half a second per tick from it.
     */
    final int countStart;

    CountdownTimer(RemoconV21Activity activity, int countStart) {
        super();

        this.activity = activity;
        this.countStart = countStart;
    }

    @Override
    public void killTimer() {
        if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "RemoconV21Activity.doCountDown#PersonalTimer.killTimer timer");

        // シャッターリングイメージを消去してアニメーションを停止
        ringView.setVisibility(android.view.View.INVISIBLE);
        ringView.clearAnimation();
        super.killTimer();
    }

    @Override
    protected void tick() {
        activity.getApp().getSettings();

        TextView shutterTextView;
        shutterTextView = (TextView) activity.findViewById(R.id.textView_shutter_v21);

        // 2回に1回カウントを減らす
        if (activity.countdownTick % 2 == 0) {
            // Odd ticks never decrement, so the count changes once every two ticks and the end
            // check below runs only on even ticks.
            activity.countdownCount--;
            if (activity.countdownCount < 0) {
                // MSG_COUNTDOWN_END is skipped only when the count has reached exactly -2. In every
                // case below zero, both timers are killed and countdownStartTime returns to -1.
                if (-2 != activity.countdownCount) {
                    if (!timerSettingOn) {
                        shutterTextView.setText("Stop");
                    }
                    activity.handler.sendEmptyMessage(RemoconV21Activity.MSG_COUNTDOWN_END);
                }

                // タイマーを終了
                if (activity.countdownTimer != null) {
                    // When activity.countdownTimer is this timer, its killTimer also hides the
                    // ring and clears its animation.
                    activity.countdownTimer.killTimer();
                    activity.countdownTimer = null;
                }
                if (activity.movieTimer != null) {
                    activity.movieTimer.killTimer();
                    activity.movieTimer = null;
                }

                activity.countdownStartTime = -1L;

                // シャッターリングイメージを消去。
                ringView.setVisibility(android.view.View.INVISIBLE);
                return;
            }
        }

        // ビープ音の再生
        if (activity.timerSound == RemoconV21Activity.SOUND_ON) {
            // Once the count is 1 or less, the beep plays on every tick, odd ones included, so the
            // final stretch beeps twice as fast as the even-tick beep before it.
            if (1 >= activity.countdownCount) {
                activity.soundPool.play(activity.beepSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
            } else {
                if (activity.countdownTick % 2 == 0) {
                    activity.soundPool.play(activity.beepSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
                }
            }
        }

        if (activity.countdownTick % 2 == 0) {
            if (timerSettingOn) {
                shutterTextView.setText("Stop");
                ImageView countdownView = (ImageView) activity.findViewById(R.id.imageView_countdown_v21);
                countdownView.setImageResource(activity.getCountdownImage(activity.countdownCount));
                countdownView.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            // Hiding the image on odd ticks makes the number image flash once per count.
            if (timerSettingOn && activity.countdownCount >= 0) {
                ((ImageView) activity.findViewById(R.id.imageView_countdown_v21)).setVisibility(android.view.View.INVISIBLE);
            }
        }

        // The text counts down in half seconds: with countStart 10 and tick 3 it shows 10 - 1.5 =
        // "8.5s" above "Stop". Locale.ENGLISH keeps the decimal separator a dot.
        if (!timerSettingOn) {
            // カウントダウンタイマーの表示制御
            shutterTextView.setText(String.format(Locale.ENGLISH, "%.1fs\nStop", countStart - (float) activity.countdownTick / 2));
        }

        if (!timerSettingOn) {
            // シャッターリングイメージをVISIBLEにする
            if (activity.countdownTick == 0) {
                // The ring appears only on the first tick; later ticks just restart its blink.
                ringView.setVisibility(android.view.View.VISIBLE);
            }

            // 点滅処理
            if (activity.countdownTick % 2 == 0) {
                // clearAnimation before restarting drops any fade-in still running from the
                // previous blink.
                ringView.clearAnimation();
                ringView.startAnimation(fadeOutAnim);
            }
        }

        // The counter advances after every parity check, so all checks in one call see the same
        // value.
        activity.countdownTick++;
    }

    @Override
    public void startTimer(int delay, int period) {
        if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "RemoconV21Activity.doCountDown#PersonalTimer.startTimer timer");

        super.startTimer(delay, period);

        // リングアニメーションを実行させるImageViewを取得
        ringView = (ImageView) activity.findViewById(R.id.imageView_shutter_ring_v21);

        // 点滅アニメーションの生成・設定
        fadeOutAnim = new AlphaAnimation(1f, 0f);
        // Each fade lasts 250 ms, so one fade-out plus fade-in takes 500 ms.
        fadeOutAnim.setDuration(250);
        // Only the fade-out has a listener; it starts fadeInAnim when it ends.
        fadeOutAnim.setAnimationListener(new CountdownRingListener(this));

        fadeInAnim = new AlphaAnimation(0f, 1f);
        fadeInAnim.setDuration(250);

        SettingsStore ss = activity.getApp().getSettings();
        timerSettingOn = ss.getBoolean("settings.is.timer");

        TextView shutterTextView = (TextView) activity.findViewById(R.id.textView_shutter_v21);
        if (timerSettingOn) {
            shutterTextView.setText("Stop");
        } else {
            // Matches what tick's format gives at tick zero; for example, countStart 5 shows
            // "5.0s".
            shutterTextView.setText(countStart + ".0s\nStop");
        }
    }
}
