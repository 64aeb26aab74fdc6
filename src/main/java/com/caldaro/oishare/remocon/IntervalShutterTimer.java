/*
 * Counts down the wait between interval shots. startTimer sets the deadline, looks up and shows
 * the wait views, and starts the shutter ring blinking. Each tick shows the remaining seconds and
 * blinks the ring, and near the end it may also show countdown images and play sounds. At the
 * deadline it either finishes the interval series or stops shooting. It shares countdownNum,
 * blinkCount, intervalLoopCount and intervalCount with the activity. The view fields are filled
 * only by startTimer, so tick needs startTimer to have run first, and killTimer checks
 * intervalCountView to tell whether it has.
 */
package com.caldaro.oishare.remocon;

import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppLog;
import com.caldaro.oishare.R;
import app.util.SettingsStore;

class IntervalShutterTimer extends PersonalTimer {

    final RemoconV21Activity activity;
    final int intervalTime;
    final SettingsStore settings;

    TextView intervalTitleView = null;
    TextView intervalCountView = null;
    ImageView intervalImageView = null;
    TextView shutterLabelView = null;
    /**
     * Toggled on each tick. A fade-out of the ring starts only on ticks where this is false, so
     * the ring fades once every two ticks.
     */
    boolean ringVisible = false;
    ImageView shutterRingView = null;
    AlphaAnimation fadeOutAnimation = null;
    AlphaAnimation fadeInAnimation = null;
    /**
     * Read from the settings key settings.is.timer in startTimer. When true, tick hides the wait
     * labels and shows countdown images once the remaining time enters the countdown window.
     */
    boolean timerEnabled = false;
    int soundTime = 0;
    /**
     * Set once the wait labels have been hidden inside the countdown window, so that hiding and
     * the evening of blinkCount run only once per wait.
     */
    boolean labelsHidden = false;
    boolean waitFinished = false;

    IntervalShutterTimer(RemoconV21Activity activity, int intervalTime, SettingsStore settings) {
        this.activity = activity;
        this.intervalTime = intervalTime;
        this.settings = settings;
    }

    @Override
    public void killTimer() {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.doCountDown#PersonalTimer.killTimer intervalTimer");
        }
        // Set to -1 before the early return below, so it is reset on both paths.
        activity.countdownNum=-1;
        LinearLayout linearLayout;
        linearLayout = (LinearLayout) activity.findViewById(R.id.layout_intervalWait_v21);
        linearLayout.setVisibility(View.GONE);
        // intervalCountView stays null until startTimer has looked up the views. A timer killed
        // before starting therefore only stops the base timer and skips the view resets, which
        // would dereference null fields.
        if (null == intervalCountView) {
            super.killTimer();
            return;
        }
        intervalCountView.setText("0s");
        intervalImageView.setVisibility(View.GONE);
        // Undoes what startTimer did for the shooting type. A movie camera gets its movie
        // counters, progress bar and movie shooting layout back, and any other type has the
        // interval layout hidden again.
        if (activity.camera.shootingType.equals("movie") ) {
        TextView intervalCountTextViewMovie = (TextView) activity.findViewById(R.id.textView_intervalCountMovie_v21);
        //カウンタをリセット
        TextView movieTimeTextViewStart = (TextView) activity.findViewById(R.id.textView_movieTimeStart_v21);
        TextView movieTimeTextViewEnd = (TextView) activity.findViewById(R.id.textView_movieTimeEnd_v21);
        ProgressBar movieProgressBar = (ProgressBar) activity.findViewById(R.id.progressBar_movieTime_v21);

        intervalCountTextViewMovie.setText("");
        movieTimeTextViewStart.setText("");
        movieTimeTextViewEnd.setText("");
        movieProgressBar.setProgress(0);
        movieProgressBar.setVisibility(View.INVISIBLE);
        linearLayout = (LinearLayout) activity
                .findViewById(R.id.layout_movieShooting_v21);
        linearLayout.setVisibility(View.VISIBLE);
        }else {
        activity.setIntervalLayoutVisible(false);
        }
        // Hide the ring and stop any fade still running on it.
        shutterRingView.setVisibility(View.INVISIBLE);

        shutterRingView.clearAnimation();
        ringVisible = false;
        super.killTimer();
    }

    @Override
    protected void tick() {
        // 経過時間を求める
        long date = SystemClock.uptimeMillis();
        // The wait is over once uptime reaches endDate. This branch returns early, so the ring
        // blink and the blinkCount increment at the end of tick are skipped on this last call.
        if (endDate <= date) {
            if (AppLog.isLoggable()) {
                AppLog.log(
                        RemoconV21Activity.TAG,
                        "インターバル撮影の待機状態を停止します。 startDate: "
                				+ startDate + " endDate: " + endDate
                                + " intervalLoopCount: "
                                + activity.intervalLoopCount + " intervalCount: "
                                + activity.intervalCount + " intervalTime: " + intervalTime);
            }
            intervalCountView.setText("0s");


            ImageView shutterImage = (ImageView) activity
                    .findViewById(R.id.imageView_shutter_v21);

            if(timerEnabled==false) {
                shutterLabelView.setText("Stop");
            }
            activity.countdownTimer.killTimer();
            shutterImage.setImageResource(activity.getShutterImages(true, false)[0]);

            // 待機を終了
            if (activity.intervalLoopCount >= activity.intervalCount) {
                // When the loop count has reached the planned count, the series ends through
                // finishInterval. Otherwise both counters are zeroed before stopShooting. For
                // example, intervalLoopCount 3 with intervalCount 3 finishes, while 2 with 3
                // resets and stops.
                activity.finishInterval();
            } else {
                if (AppLog.isLoggable()) {
                    AppLog.log(
                            RemoconV21Activity.TAG,
                            "インターバル撮影の待機状態を停止しました。 intervalLoopCount: "
                                    + activity.intervalLoopCount + " intervalCount: "
                                    + activity.intervalCount);
                }
                activity.intervalLoopCount = 0;
                activity.intervalCount = 0;
                activity.stopShooting();
            }
            return;
        }else{
            // タイマーを表示する
            final int intervalTime = (int) (this.endDate - date);
            // Remaining wait in seconds, and its ceiling, which is compared with countdownNum and
            // used to pick the countdown image.
            double intervalTimeSec=intervalTime/1000.0;
            int ceilIntervalTimeSec= (int) Math.ceil(intervalTimeSec);
            String sec;
            if(intervalTimeSec <=0.0){
                sec="0s";
            }else{
                // The display is one second below the ceiling. With 2300 ms left, the ceiling is 3
                // and ceil(1.3) = 2 shows 2s. With 500 ms left, ceil(-0.5) casts to 0, so 0s shows
                // during the final second.
                sec=(int) Math.ceil(intervalTimeSec - 1) + "s";
            }
            intervalCountView.setText(sec);

            if(timerEnabled==true) {
                // The countdown window opens once countdownNum is at least the rounded-up seconds
                // left. For example, countdownNum 5 with 4200 ms left gives a ceiling of 5, so
                // images start.
                if(activity.countdownNum >= ceilIntervalTimeSec){

                    if(!labelsHidden){
                        intervalTitleView.setVisibility(View.GONE);
                        intervalCountView.setVisibility(View.GONE);
                        labelsHidden = true;
                        // blinkCount is made even on entry so the first countdown image shows on
                        // this very tick. It is then incremented at the end of each tick, which
                        // alternates the image on and off.
                        if(activity.blinkCount  % 2 != 0 ) {
                            activity.blinkCount=activity.blinkCount-1;
                        }
                    }
                    if ( activity.blinkCount  % 2 == 0) {
                        // The image index is one below the rounded-up seconds, matching the number
                        // shown in the text. For example, 3200 ms left gives ceil 4, so image 3.
                        int resID=activity.getCountdownImage(ceilIntervalTimeSec-1);
                        intervalImageView.setImageResource(resID);
                        intervalImageView.setVisibility( View.VISIBLE);
                    }else{
                        intervalImageView.setVisibility( View.GONE);
                    }
                    // Sound only plays when soundMode is SOUND_ON: on every tick in the last 2
                    // rounded-up seconds, and only on even blinkCount before that.
                    if(activity.soundMode == RemoconV21Activity.SOUND_ON) {
                        //countDown<=2 のときには count%2分岐に関係なく必ず音を鳴らす
                        if( 2 >= ceilIntervalTimeSec ) {
                            activity.soundPool.play(activity.countdownSoundId, 1f, 1f, 1, 0, 1f);
                        } else if (activity.blinkCount  % 2 == 0 ) {
                            activity.soundPool.play(activity.countdownSoundId, 1f, 1f, 1, 0, 1f);
                        }
                    }
                }else {
                    // Outside the countdown window the image stays hidden.
                    intervalImageView.setVisibility( View.GONE);
                }
            }else if(activity.countdownNum >= ceilIntervalTimeSec && activity.soundMode == RemoconV21Activity.SOUND_ON){
                // With the timer setting off, no images are shown, but the same sound rule applies
                // inside the countdown window. Sound plays on every tick at 2 or fewer rounded-up
                // seconds, and otherwise only on even blinkCount.
                if( 2 >= ceilIntervalTimeSec ) {
                    activity.soundPool.play(activity.countdownSoundId, 1f, 1f, 1, 0, 1f);
                } else if (activity.blinkCount  % 2 == 0 ) {
                    activity.soundPool.play(activity.countdownSoundId, 1f, 1f, 1, 0, 1f);
                }
            }

        }
        // ボタンチカチカ
        if (!ringVisible) {
            // clearAnimation drops any fade still attached before the fade-out restarts.
            shutterRingView.clearAnimation();
            shutterRingView
                    .startAnimation(fadeOutAnimation);
        }
        ringVisible = !ringVisible;
        // blinkCount counts ticks for the whole wait and drives both the image blinking and the
        // sound rule above.
        activity.blinkCount++;
    }

    @Override
    public void startTimer(int delay, int interval) {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.doCountDown#PersonalTimer.startTimer intervalTimer");
        }
        // endDate is derived from startDate after the base startTimer call, so it uses whatever
        // startDate that call leaves. With intervalTime 10000, the wait ends 10 s later.
        super.startTimer(delay, interval);
        // 経過時間を求める
        this.endDate = this.startDate + intervalTime;
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "インターバル撮影の待機状態を開始しました。 startDate: "
                            + startDate + " endDate: " + endDate
                            + " intervalLoopCount: " + activity.intervalLoopCount
                            + " intervalCount: " + activity.intervalCount + " intervalTime: "
                            + intervalTime);
        }

        LinearLayout linearLayout;
        linearLayout = (LinearLayout) activity.findViewById(R.id.layout_intervalWait_v21);
        linearLayout.setVisibility(View.VISIBLE);
        intervalTitleView = (TextView) activity.findViewById(R.id.textView_intervalWaitTitle_v21);
        intervalCountView = (TextView) activity.findViewById(R.id.textView_intervalWait_v21);
        intervalTitleView.setVisibility(View.VISIBLE);
        intervalCountView.setVisibility(View.VISIBLE);
        // Integer division truncates the initial text, so 10500 ms shows 10s until a tick replaces
        // it.
        String initVal = (intervalTime / (1000)) + "s";
        intervalCountView.setText(initVal);
        shutterLabelView = (TextView) activity.findViewById(R.id.textView_shutter_v21);
        ringVisible = false;

        shutterRingView = (ImageView) activity.findViewById(R.id.imageView_shutter_ring_v21);
        shutterRingView.setVisibility(View.VISIBLE);
        // Both fades last 250 ms, and the fade-out carries a TimeTextFadeListener built on this
        // timer.
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(250);
        fadeOutAnimation.setAnimationListener(new TimeTextFadeListener(this));
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(250);

        //タイマーが有効の場合
        timerEnabled = settings.getBoolean("settings.is.timer");

        // tuningFactor is 0, so soundTime is intervalTime / 500. A 10000 ms wait gives 20, the
        // number of half-second steps in the wait.
        float tuningFactor=0.0F;
        if(timerEnabled==true) {
            // カウントダウンタイマーの待機状態を開始
            {
                activity.prepareCountdown();
                // blinkCount restarts from 0 so the even/odd rule in tick begins in its image and
                // sound phase.
                activity.blinkCount = 0;
                int countdown = activity.soundMode;

                this.soundTime = (int) ((intervalTime - tuningFactor) / 500f);

                labelsHidden = false;

                waitFinished = false;

                // When the whole wait fits in the countdown window, the labels are hidden at once,
                // e.g. countdownNum 5 and intervalTime 3000 (3000 <= 5000). labelsHidden still
                // stays false, so the first tick in the window runs its one-time setup.
                if (intervalTime <= activity.countdownNum*1000) {
                    intervalTitleView.setVisibility(View.GONE);
                    intervalCountView.setVisibility(View.GONE);
                }
                // ラベルを変更
                shutterLabelView.setText("Stop");

                if (AppLog.isLoggable()) {
                    AppLog.log(RemoconV21Activity.TAG,
                            "カウントダウンサウンド。 soundTime: " + soundTime + " customLen: " + tuningFactor
                                    + " countdownNum: " + activity.countdownNum + " intervalTime: " + intervalTime);
                }
            }

        }//end timerEnabled
        else{
            // ラベルを変更
            shutterLabelView.setText("Stop");
            if (AppLog.isLoggable()) {
                AppLog.log(RemoconV21Activity.TAG,"countDown. intervalTime: " + intervalTime);
            }
            // Same countdown preparation as the timer branch. Here the labels stay visible,
            // because tick never hides them when the timer setting is off.
            activity.prepareCountdown();
            activity.blinkCount=0;
            int countdown = activity.soundMode;
            soundTime = (int) ((intervalTime - tuningFactor) / 500f);
            labelsHidden = false;
            waitFinished = false;
            if (AppLog.isLoggable()) {
                AppLog.log(RemoconV21Activity.TAG,
                        "カウントダウンサウンド。2 soundTime: " + soundTime + " customLen: " + tuningFactor
                                + " countdownNum: " + activity.countdownNum + " intervalTime: " + intervalTime);
            }

        }
        ImageView shutterImage = (ImageView) activity
                .findViewById(R.id.imageView_shutter_v21);
        // The shutter image is hidden, and its text label, set to Stop above, is shown in its
        // place.
        shutterImage.setVisibility(View.GONE);
        shutterLabelView.setVisibility(View.VISIBLE);

        intervalImageView = (ImageView) activity.findViewById(R.id.imageView_intervalCountdown_v21);
        intervalImageView.setVisibility(View.GONE);

        //タイマーを表示する

        if (activity.camera.shootingType.equals("movie") ) {

            // A movie camera has its movie shooting layout hidden during the wait, while other
            // types show the interval layout. killTimer reverses each case.
            linearLayout = (LinearLayout) activity .findViewById(R.id.layout_movieShooting_v21);
            linearLayout.setVisibility(View.GONE);

         }else{
            activity.setIntervalLayoutVisible(true);
        }

    }

}
