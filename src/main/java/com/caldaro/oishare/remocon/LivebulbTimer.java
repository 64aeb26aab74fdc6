/*
 * Times a bulb or live exposure. startTimer fixes a time limit and swaps the camera property area
 * for the live bulb display. Each tick writes the elapsed time and blinks the shutter ring. Once
 * the limit is reached, tick records the elapsed exposure time on the activity, stops the
 * activity's recTimer and calls stopShooting. killTimer slides the property area back and hides
 * the live bulb views. The view and formatter fields are set only in startTimer, so tick and
 * killTimer rely on it having run.
 */
package com.caldaro.oishare.remocon;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppLog;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.BorderTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class LivebulbTimer extends PersonalTimer {

    final RemoconV21Activity activity;

    /**
     * Reused on each tick: it is cleared and then advanced by the elapsed milliseconds so its
     * fields read as elapsed time.
     */
    Calendar clock = null;
    SimpleDateFormat shortTimeFormat = null;
    SimpleDateFormat longTimeFormat = null;
    /**
     * Toggled on each tick. A ring fade-out starts only on ticks where this is false.
     */
    boolean blinkOn = false;
    BorderTextView timeText = null;
    ImageView shutterRingView = null;
    AlphaAnimation fadeOutAnimation = null;
    AlphaAnimation fadeInAnimation = null;

    LivebulbTimer(RemoconV21Activity activity) {
        this.activity = activity;
    }

    @Override
    public void killTimer() {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.setRecview#PersonalTimer.killTimer livebulbTimer");
        }
        LinearLayout linearLayout;
        linearLayout = (LinearLayout) activity
                .findViewById(R.id.layout_cameraPropArea_v21);
        // parts_trans_down with a 1 ms duration brings the property area back almost at once,
        // undoing the slide-up from startTimer.
        Animation animation = AnimationUtils.loadAnimation(activity,
                R.anim.parts_trans_down);
        animation.setDuration(1);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.startAnimation(animation);
        linearLayout = (LinearLayout) activity
                .findViewById(R.id.layout_livebulb_v21);
        linearLayout.setVisibility(View.GONE);
        // shutterRingView is used here without a null check, so killTimer expects startTimer to
        // have run.
        shutterRingView.setVisibility(View.INVISIBLE);
        shutterRingView.clearAnimation();
        blinkOn = false;
        super.killTimer();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void tick() {
        // 経過時間を求める
        long date = SystemClock.uptimeMillis();
        // The limit is reached once uptime passes endDate. The early return skips the time text
        // and the blink.
        if (this.endDate <= date) {
            if (AppLog.isLoggable()) {
                AppLog.log(
                        RemoconV21Activity.TAG,
                        "撮影停止を呼び出します。 startDate: "
                                + this.startDate
                                + " endDate: "
                                + this.endDate
                                + " currDate: "
                                + date);
            }
            activity.bulbTask = null;
            ImageView imageBtn = (ImageView) activity
                    .findViewById(R.id.imageView_shutter_v21);
            imageBtn.setImageResource(activity.getShutterImages(true, false)[0]);
            // For livetime, livecomp or a NightLiveComposit scene, the shutter image comes back
            // and its text label is hidden.
            if ("livetime".equals(activity.camera.bulbMode) || "livecomp".equals(activity.camera.bulbMode) || ((activity.camera.exposureMode.equals("Scene") || activity.camera.exposureMode.equals("Scene2"))
                    && activity.camera.sceneMode != null && activity.camera.sceneMode.equals("NightLiveComposit")) ) {
                imageBtn.setVisibility(View.VISIBLE);
                TextView textView = (TextView) activity
                        .findViewById(R.id.textView_shutter_v21);
                textView.setVisibility(View.GONE);
            }
            // Elapsed time is measured from recTimer's startDate, which must be read before
            // recTimer is killed and nulled on the next lines. For example, 120000 ms after that
            // start gives 120000.
            activity.bulbElapsedTime = (int) ((date - activity.recTimer.startDate));
            activity.recTimer.killTimer();
            activity.recTimer = null;
            // Adds a camera-supplied offset only for recState REC_BULB or REC_LIVECOMP.
            // Integer.valueOf throws NumberFormatException if the offset is not integer text.
            if (activity.recState == RemoconV21Activity.REC_BULB) {
                activity.bulbElapsedTime += Integer.valueOf(activity.camera.timeOffset).intValue();
            } else if (activity.recState == RemoconV21Activity.REC_LIVECOMP) {
                activity.bulbElapsedTime += Integer.valueOf(activity.camera.extraTimeOffset).intValue();
            }
            activity.stopShooting();
            return;
        }
        // delta is the same elapsed milliseconds that is added to clock, and it picks the short or
        // long format.
        int delta=(int) (date - this.startDate);
        // clear resets the calendar to the epoch in its time zone, and both formatters use the
        // default zone too. Adding the elapsed milliseconds therefore makes mm, ss and SSS read as
        // elapsed minutes, seconds and milliseconds.
        clock.clear();
        clock.add(Calendar.MILLISECOND, (int) (date - this.startDate));
        Date currentDate = clock.getTime();
        String timeStr;

        if(delta<3600000){
            // 1時間未満: ミリ秒を0.5秒単位に丸める
            int delta_hour=Integer.valueOf(shortTimeFormat.format(currentDate).substring(6));
            // The offset moves the time to the nearest .000 or .500. For example, 01:23.120 gets
            // -120, 01:23.400 gets +100, and 01:23.870 gets +130 to become 01:24.000. Exactly 250
            // or 750 goes to .500.
            if( delta_hour < 250 ){
                delta_hour=delta_hour*-1;
            }else if ( delta_hour > 750){
                delta_hour=delta_hour*-1+1000;
            }else{
                delta_hour=delta_hour*-1+500;
            }
            currentDate.setTime(currentDate.getTime()+delta_hour);
            // substring(0,7) keeps mm:ss and one fraction digit, so 01:24.000 shows as 01:24.0.
            timeStr=shortTimeFormat.format(currentDate).substring(0,7);
        }else{
            // From one hour on, the display drops fractions, e.g. 3723000 ms shows 1:02:03.
            timeStr=longTimeFormat.format(currentDate);
        }
        this.timeText.setText(timeStr);
        // ボタンチカチカ
        if (!this.blinkOn) {
            // clearAnimation drops any running fade before the fade-out restarts.
            // LivebulbFadeListener then runs the fade-in, so the ring dims once every two ticks.
            this.shutterRingView.clearAnimation();
            this.shutterRingView
                    .startAnimation(this.fadeOutAnimation);
        }
        this.blinkOn = !this.blinkOn;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void startTimer(int delay, int interval) {
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "RemoconV21Activity.setRecview#PersonalTimer.startTimer livebulbTimer");
        }
        super.startTimer(delay, interval);
        // Reset at start; tick sets it again only when the limit is reached.
        activity.bulbElapsedTime = 0;
        long bulbtimelimit;
        // The camera limit in minutes converts to milliseconds, e.g. 30 gives 1800000, and
        // Long.valueOf throws NumberFormatException on non-numeric text. Without a camera limit,
        // Integer.MAX_VALUE milliseconds is used.
        if (activity.camera.bulbLimitMinutes != null) {
            bulbtimelimit = Long.valueOf(activity.camera.bulbLimitMinutes) * 60 * 1000;
        } else {
            bulbtimelimit = 2147483647;
        }
        // && binds tighter than ||. This matches an M or B exposure with bulbMode livecomp, or a
        // Scene or Scene2 exposure in NightLiveComposit, and either case overrides the camera
        // limit.
        if ((activity.camera.exposureMode.equals("M") || activity.camera.exposureMode.equals("B"))
                && activity.camera.bulbMode != null
                && activity.camera.bulbMode.equals("livecomp") ||
                ((activity.camera.exposureMode.equals("Scene") || activity.camera.exposureMode.equals("Scene2"))
                        && activity.camera.sceneMode != null && activity.camera.sceneMode.equals("NightLiveComposit"))) {
            if (!RemoconActivity.reducedBulbLimit) {
                // 180 minutes is 10800000 ms, and the reduced limit is 30 s shorter at 10770000
                // ms.
                bulbtimelimit = 180 * 60 * 1000;
            } else {
                bulbtimelimit = (180 * 60 * 1000) - 30000;
            }
            int testPref = activity.getApp().getDebugSettings().getBulbLimitMinutes();
            // A positive debug setting replaces the limit, e.g. 2 gives 120000 ms.
            if (testPref > 0) bulbtimelimit = 60 * 1000L * testPref;
        }
        // endDate uses the startDate left by the base startTimer call, so it must follow that
        // call.
        this.endDate = this.startDate + bulbtimelimit;
        this.clock = Calendar.getInstance();
        // The mm:ss.SSS layout of shortTimeFormat is what the substring offsets in tick depend on.
        this.shortTimeFormat = new SimpleDateFormat("mm:ss.SSS",Locale.getDefault());
        this.longTimeFormat= new SimpleDateFormat("H:mm:ss",Locale.getDefault());
        if (AppLog.isLoggable()) {
            AppLog.log(
                    RemoconV21Activity.TAG,
                    "撮影開始されました。 startDate: "
                            + this.startDate
                            + " endDate: "
                            + this.endDate
                            + " bulbtimelimit: "
                            + bulbtimelimit);
        }
        LinearLayout linearLayout;
        this.timeText = (BorderTextView) activity
                .findViewById(R.id.textView_livebulbTime_v21);
        this.shutterRingView = (ImageView) activity
                .findViewById(R.id.imageView_shutter_ring_v21);
        this.fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.fadeOutAnimation.setDuration(250);
        this.fadeOutAnimation.setAnimationListener(new LivebulbFadeListener(
                this));
        this.fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        this.fadeInAnimation.setDuration(250);
        this.timeText.setText("");

        linearLayout = (LinearLayout) activity
                .findViewById(R.id.layout_cameraPropArea_v21);
        // The 1 ms slide-up hides the property area almost at once, through LayoutSlideListener at
        // its end.
        Animation animation = AnimationUtils.loadAnimation(activity,
                R.anim.parts_trans_up);
        animation.setDuration(1);
        animation.setAnimationListener(new LayoutSlideListener(this,
                linearLayout));
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.startAnimation(animation);

        linearLayout = (LinearLayout) activity
                .findViewById(R.id.layout_livebulb_v21);
        linearLayout.setVisibility(View.VISIBLE);

        // The title and count views keep their space but are hidden, and the count is emptied;
        // only the time text is used.
        BorderTextView textView = (BorderTextView) activity
                .findViewById(R.id.textView_livebulbTitle_v21);
        textView.setVisibility(View.INVISIBLE);


        textView = (BorderTextView) activity
                .findViewById(R.id.textView_livebulbCount_v21);
        textView.setVisibility(View.INVISIBLE);
        textView.setText("");

        // The LED area is hidden, and killTimer does not show it again.
        linearLayout = (LinearLayout) activity
                .findViewById(R.id.layout_cameraPropLedArea_v21);
        linearLayout.setVisibility(View.GONE);
        // blinkOn starts false so the first tick begins a fade-out.
        this.blinkOn = false;
        this.shutterRingView.setVisibility(View.VISIBLE);
    }

}
