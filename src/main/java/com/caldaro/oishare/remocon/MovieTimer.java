/*
 * Times a movie recording and drives its screen. startTimer works out the length, sets endDate and
 * prepares the widgets. Each tick then refreshes the elapsed and remaining time, blinks the
 * shutter ring, and once time is up kills activity.movieTimer and calls stopShooting. Elapsed time
 * comes from the uptime clock since startDate, or from the camera's activity.movieRecMs while that
 * value keeps rising past preMovieRecMs. With the miniature art filter the real recording is 7.5
 * times the shown length, so wall-clock figures are divided by 7.5. flgMovieMode picks the
 * widgets: a clock for MOVIE_FULL, circle images for 51, and a bar for 52, 53 and 55.
 */
package com.caldaro.oishare.remocon;

import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppLog;
import com.caldaro.oishare.R;
import app.util.SettingsStore;
import com.caldaro.oishare.view.BorderTextView;

import java.util.Calendar;
import java.util.Date;

/**
 * 動画撮影用のリアルタイム実行処理
 */
class MovieTimer extends PersonalTimer {
    final RemoconV21Activity activity;

    /**
     * Toggled every tick. The ring fade-out and the clock or circle refresh run only on ticks
     * where it is false, which is every other tick.
     */
    boolean blinkOn = false;
    /**
     * Looked up in startTimer; killTimer and tick dereference it, so both rely on startTimer
     * having run.
     */
    ImageView shutterRingView = null;
    AlphaAnimation fadeOutAnim = null;
    /**
     * Started by RingLoopListener when fadeOutAnim ends, which completes each 500 ms blink.
     */
    AlphaAnimation fadeInAnim = null;

    TextView intervalCountView = null;
    TextView movieTimeStartView = null;
    TextView movieTimeEndView = null;
    ProgressBar movieTimeProgress = null;
    /**
     * Assigned only in mode 51, and used in tick only under the same mode check; the same holds
     * for the progress image below.
     */
    ImageView shortRestTimeImage = null;
    ImageView shortRestProgressImage = null;
    /**
     * Assigned only for MOVIE_FULL, the only mode in which tick writes to it.
     */
    BorderTextView restNumView = null;

    /**
     * Set in startTimer when the art filter is "miniature" in mode 51, 52, 55 or MOVIE_FULL. Real
     * recording then lasts 7.5 times the shown length.
     */
    boolean miniatureMode = false;
    /**
     * Recording length in display milliseconds, before the miniature factor. It serves as the
     * progress bar maximum and as the cap on the shown elapsed time.
     */
    int dispRecTimeMs = 0;

    /**
     * Camera count seen on the previous tick. A count is fresh only if it is larger than this; -1
     * means none yet.
     */
    int preMovieRecMs = -1;
    /**
     * Last circle angle applied in mode 51, from 0 to 360. Smaller later values are not drawn, so
     * the circle never runs backward.
     */
    int preRestProgressVal = 0;

    MovieTimer(RemoconV21Activity activity) {
        this.activity = activity;
    }

    @Override
    public void killTimer() {
        if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "RemoconV21Activity.setRecviewMovie#PersonalTimer.killTimer movieTimer");

        // 撮影終了時はリングを消去してアニメーションも完全に終了し、カウントをリセット
        shutterRingView.setVisibility(android.view.View.INVISIBLE);
        shutterRingView.clearAnimation();
        blinkOn = false;
        // Resetting both counts to -1 keeps a camera count from this take from being read as fresh
        // afterward.
        activity.movieRecMs = -1;
        preMovieRecMs = -1;

        // カメラプロパティ表示領域を再表示
        boolean propAreaFixed = activity.isPropAreaFixed();
        // Same condition as in startTimer, which slid this area up and hid it. Keep the two in
        // step so the area comes back in the cases where it was hidden.
        if ((activity.remoconSetting.flgMovieMode == RemoconV21Activity.MOVIE_FULL && !propAreaFixed) || activity.remoconSetting.flgMovieMode == 51) {
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layout_cameraPropArea_v21);
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.parts_trans_down);
            anim.setDuration(300);
            layout.setVisibility(android.view.View.VISIBLE);
            layout.startAnimation(anim);

            ((ImageView) activity.findViewById(R.id.imageView_takeMode_v21)).setVisibility(android.view.View.VISIBLE);
        }

        super.killTimer();
    }

    @Override
    protected void tick() {
        long currDate = SystemClock.uptimeMillis();
        int progressStartNum = 0;

        // カメラ側からデータを取得済みの場合はそちらを優先
        boolean flgEnd = false;
        // With a camera count, the take ends when that count reaches the length in display time.
        // For example, a miniature span of 75000 ms gives 10000, so movieRecMs 10000 ends it.
        if (activity.movieRecMs >= 0) {
            progressStartNum = (int) (endDate - startDate);
            if (miniatureMode) {
                progressStartNum = (int) (progressStartNum / 7.5);
            }

            if (activity.movieRecMs >= progressStartNum) {
                flgEnd = true;
            }

            // movieRecMsが-1に変わったことを待って撮影停止とする
            if (activity.remoconSetting.flgMovieMode == 51 || activity.remoconSetting.flgMovieMode == 55) {
                if (flgEnd) {
                    if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "movieRecSecが-1となったことを待って撮影停止とします。 startDate: " + startDate + " endDate: " + endDate
                            + " currDate: " + currDate + " movieRecSec: " + activity.movieRecMs + " preMovieRecSec: " + preMovieRecMs + " flgEnd: " + flgEnd);
                }
                // Modes 51 and 55 never end on the camera count. They end on a later tick, once
                // movieRecMs is below zero and endDate has passed.
                flgEnd = false;
            }
        } else if (endDate <= currDate) {
            // Without a camera count, the uptime clock alone decides.
            flgEnd = true;
        }

        if (flgEnd) {
            // 時間経過判定
            if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG,
                "撮影停止を呼び出します。 startDate: " + startDate + " endDate: " + endDate + " currDate: " + currDate + " movieRecSec: " + activity.movieRecMs + " preMovieRecSec: " + preMovieRecMs);

            activity.movieRecRequest = null;

            // 撮影時間コントロール
            int progressNum = dispRecTimeMs;
            // The final state shows the full length with a full bar, for example "10s" and "0s",
            // even if the last tick fell short of it.
            String progressStartStr = progressNum / 1000 + "s";
            String progressEndStr = "0s";
            movieTimeStartView.setText(progressStartStr);
            movieTimeEndView.setText(progressEndStr);
            movieTimeProgress.setProgress(dispRecTimeMs);

            if (activity.remoconSetting.flgMovieMode == 51) {
                int resid = activity.getShortMovieRestTimeImage(0);
                shortRestTimeImage.setImageResource(resid);

                // 残り時間バー
                int progressTime = 360;
                // 360 fills the circle, on the same degree scale that tick computes further down.
                resid = activity.getShortMovieRestProgressImage(progressTime);
                shortRestProgressImage.setImageResource(resid);
            }

            // シャッターアイコン表示制御
            int[] resids = activity.getShutterImages(true, false);
            ImageView shutterView = (ImageView) activity.findViewById(R.id.imageView_shutter_v21);
            shutterView.setImageResource(resids[0]);

            // Order matters. killTimer resets movieRecMs to -1 and restores the property area
            // before the activity drops the timer and stops shooting.
            activity.movieTimer.killTimer();
            activity.movieTimer = null;
            activity.stopShooting();

            return;
        }

        // 経過時間とカウントを算出
        int progressNum = (int) (currDate - startDate);
        if (activity.movieRecMs >= 0 && activity.movieRecMs > preMovieRecMs) {
            progressNum = activity.movieRecMs;
        } else {
            // 経過時間が表示用の撮影時間を超えないよう補正
            if (!miniatureMode && progressNum > dispRecTimeMs) {
                progressNum = dispRecTimeMs;
            }
        }
        // Remaining ms by the clock. With a fresh camera count it is the display-time length minus
        // that count, for example 10000 - 4000 = 6000.
        int restNum = (int) (endDate - currDate);
        if (activity.movieRecMs >= 0 && activity.movieRecMs > preMovieRecMs) {
            restNum = (int) (endDate - startDate);
            restNum = miniatureMode
                        ? (int) (restNum / 7.5)
                        : restNum;
            restNum = restNum - activity.movieRecMs;
        }
        // Only clock-based figures are still in wall time here. For example, in miniature with a
        // 75000 ms span and 15000 ms elapsed, this gives 2000 elapsed and 60000 / 7.5 = 8000
        // remaining.
        if (activity.movieRecMs < 0 || activity.movieRecMs <= preMovieRecMs) {
            // ミニチュア動画の場合は7.5倍の実時間を表示用の時間に補正する。
            if (miniatureMode) {
                progressNum = (int) (progressNum / 7.5);
                restNum     = (int) (restNum / 7.5);
            }
        }

        // The elapsed label truncates to whole seconds, while the remaining label rounds up: 7001
        // ms left shows "-8s", and nothing left shows "0s".
        String progressStartStr = progressNum / 1000 + "s";
        String progressEndStr = "0s";
        double restNumD = restNum / 1000.0;
        if (restNumD > 0.0) {
            progressEndStr = "-" + (int) Math.ceil(restNumD) + "s";
        }

        // 前回より小さい値の場合は表示を更新しない
        if (movieTimeProgress.getProgress() > progressNum) {
            // Text and bar only move forward. A smaller value leaves them as they were, for
            // example when the camera count stops growing and the clock figure takes over.
            if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG,
                "前回より小さい値なので設定しません。 remSec: "
                    + activity.recTimeCalendar.get(Calendar.SECOND) + " movieRecSec: " + activity.movieRecMs + " preMovieRecSec: " + preMovieRecMs + " progressStartNum: " + progressNum + " progress: " + movieTimeProgress.getProgress());
        } else {
            movieTimeStartView.setText(progressStartStr);
            movieTimeEndView.setText(progressEndStr);
            movieTimeProgress.setProgress(progressNum);
        }

        // 点滅処理
        if (!blinkOn) {
            // ショート動画以外はシャッターリングを点滅させる
            if (activity.remoconSetting.flgMovieMode != 51 && activity.remoconSetting.flgMovieMode != 55) {
                // Modes 51 and 55 keep the ring hidden, so they skip the blink.
                shutterRingView.clearAnimation();
                shutterRingView.startAnimation(fadeOutAnim);
            }

            // 撮影経過時間の表示を更新
            if (activity.remoconSetting.flgMovieMode == RemoconV21Activity.MOVIE_FULL) {
                int restNumSec = (int) (currDate - startDate) / 1000;
                if (activity.movieRecMs >= 0 && activity.movieRecMs > preMovieRecMs) {
                    restNumSec = activity.movieRecMs / 1000;
                }
                // After clear() the calendar sits at midnight of its default date. Adding the
                // elapsed seconds therefore gives a time whose clock fields equal the duration;
                // for example, 3725 s is 1 h 2 min 5 s past midnight.
                activity.recTimeCalendar.clear();
                activity.recTimeCalendar.add(Calendar.SECOND, restNumSec);
                Date date = activity.recTimeCalendar.getTime();
                String displayStr = activity.recTimeFormat.format(date);
                restNumView.setText(displayStr);
            }
            else if (activity.remoconSetting.flgMovieMode == 51) {
                // The rest-time image uses the remaining seconds rounded up, the same figure as
                // the "-Ns" label.
                int restResId = (int) Math.ceil(restNumD);
                restResId = activity.getShortMovieRestTimeImage(restResId);
                shortRestTimeImage.setImageResource(restResId);

                // 残り時間バー
                progressNum = (int) (currDate - startDate) / 1000;
                progressStartNum = (int) (endDate - startDate) / 1000;
                if (activity.movieRecMs >= 0 && activity.movieRecMs > preMovieRecMs) {
                    progressNum = activity.movieRecMs / 1000;
                    if (miniatureMode) {
                        progressStartNum = (int) (progressStartNum / 7.5);
                    }
                } else if (miniatureMode && activity.movieRecMs >= 0) {
                    progressNum = activity.movieRecMs / 1000;
                    if (miniatureMode) {
                        progressStartNum = (int) (progressStartNum / 7.5);
                    }
                }
                // 表示用の撮影時間を超えないよう補正
                int dispRecTime = dispRecTimeMs / 1000;
                // Capping elapsed at the display length keeps the angle from passing the full
                // circle when the count runs long.
                if (progressNum > dispRecTime) {
                    progressNum = dispRecTime;
                }
                // 0でdivideしたときの対策
                progressStartNum = Math.max(progressStartNum, 1);
                // The Math.max step keeps the divisor at least 1 for lengths under a second. The
                // angle is elapsed / total * 360, rounded up: 3 of 10 s gives 108, and 3 of 7 s
                // gives 154.28..., which becomes 155.
                double restTimeProgressTmp = ((double) progressNum / (double) progressStartNum) * 360.0;
                int restProgressVal = (int) Math.ceil(restTimeProgressTmp);

                // 前回より小さい値の場合はアイコンの設定を行わない。
                if (preRestProgressVal > restProgressVal) {
                    if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG,
                        "ショート動画の撮影時間の円進捗。前回より小さい値なので設定しません。 remSec: "
                            + activity.recTimeCalendar.get(Calendar.SECOND) + " movieRecSec: " + activity.movieRecMs
                            + " preMovieRecSec: " + preMovieRecMs + " restTimeProgressNum: " + progressNum
                            + " restTimeBaseNum: " + progressStartNum + " restTimeProgressTmp: " + restTimeProgressTmp
                            + " restProgressVal: " + restProgressVal + " preRestProgressVal: " + preRestProgressVal);
                } else {
                    int resid = activity.getShortMovieRestProgressImage(restProgressVal);
                    shortRestProgressImage.setImageResource(resid);
                    preRestProgressVal = restProgressVal;
                }
            }
        }

        // 1秒以上経過したらシャッターフラグを解除する
        if (activity.remoconSetting.flgMovieMode == 53 && activity.flgShutter && progressNum >= 1000) {
            // Mode 53 only. progressNum is still in milliseconds here, because the seconds rewrite
            // happens only in mode 51, so flgShutter clears once 1000 ms or more are shown.
            if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG,
                "flgShutterをfalseにします。 remSec: " + activity.recTimeCalendar.get(Calendar.SECOND) + " movieRecSec: " + activity.movieRecMs + " preMovieRecSec: " + preMovieRecMs + " progressStartNum: " + progressNum);
            activity.flgShutter = false;
        }

        blinkOn = blinkOn ? false : true;

        // In miniature mode preMovieRecMs stays -1. Any non-negative camera count then counts as
        // fresh on every tick.
        if (!miniatureMode) {
            preMovieRecMs = activity.movieRecMs;
        }
    }

    @Override
    public void startTimer(int delay, int period) {
        if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "RemoconV21Activity.setRecviewMovie#PersonalTimer.startTimer movieTimer");

        super.startTimer(delay, period);

        SettingsStore ss = activity.getApp().getSettings();
        String timerMovieTime = null;
        int movieRecSec = 0;
        // 撮影・動画共通処理-----------------------------------------------------------------------

        // 動画時間。カメラから取得した残り秒数を使用
        if (activity.remoconSetting.timerMode == RemoconV21Activity.TIMER_MOVIE) {
            // Camera-reported remaining time. The high and low parts are added only when positive;
            // for example, 0 and 120 give 120 s.
            int remSecHi = activity.liveviewStatus.getRemSecHi();
            long remSecLow = activity.liveviewStatus.getRemSecLow();
            movieRecSec = 0;
            if (remSecHi > 0) {
                movieRecSec = movieRecSec + remSecHi;
            }
            if (remSecLow > 0) {
                movieRecSec = movieRecSec + (int) remSecLow;
            }

            // 最大16秒に制限
            if (activity.remoconSetting.flgMovieMode == 52) {
                // Mode 52 is capped at 16 s. Mode 53 uses the short-movie setting when it is
                // positive, otherwise the same 16 s cap.
                movieRecSec = Math.min(movieRecSec, 16);
            } else if (activity.remoconSetting.flgMovieMode == 53) {
                if (activity.remoconSetting.movieRecodeTimeShort > 0) {
                    movieRecSec = activity.remoconSetting.movieRecodeTimeShort;
                // 設定値なしのときは16秒に制限。
                } else {
                    movieRecSec = Math.min(movieRecSec, 16);
                }
            }
        } else {
            // Other timer modes read the length in seconds from the "settings.timerMovieTime"
            // setting. A null or non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            timerMovieTime = ss.getString("settings.timerMovieTime");
            movieRecSec = Integer.valueOf(timerMovieTime);
        }

        // 動画撮影共通処理-------------------------------------------------------------------------

        // ショート動画の場合は短時間動画の設定値を録画時間とする
        int progressStartNum = movieRecSec * 1000;
        // Modes 51 and 55 override this with the short-movie setting, or with the camera length
        // capped at 16 s.
        if (activity.remoconSetting.flgMovieMode == 51 || activity.remoconSetting.flgMovieMode == 55) {
            movieRecSec = activity.remoconSetting.movieRecodeTimeShort > 0
                            ? activity.remoconSetting.movieRecodeTimeShort
                            : Math.min(movieRecSec, 16);
            progressStartNum = movieRecSec * 1000;
        }

        // ミニチュア動画の場合は撮影時間が7.5倍されているので、ここで対応する
        if (  (activity.remoconSetting.flgMovieMode == 52
                    || activity.remoconSetting.flgMovieMode == 55
                    || activity.remoconSetting.flgMovieMode == RemoconV21Activity.MOVIE_FULL
                    || activity.remoconSetting.flgMovieMode == 51)
                && activity.remoconSetting.artFilter != null
                && activity.remoconSetting.artFilter.equals("miniature")) {
            miniatureMode = true;
        }

        // dispRecTimeMs keeps the shown length, and only endDate gets the 7.5 factor. For example,
        // a 10 s miniature take shows 10000 ms but ends 75000 ms after startDate.
        dispRecTimeMs = progressStartNum;
        if (miniatureMode) {
            progressStartNum = (int) (progressStartNum * 7.5);
        }

        endDate = startDate + progressStartNum;
        // Both are reset to -1 so that no camera count from before this take is treated as fresh.
        activity.movieRecMs = -1;
        preMovieRecMs = -1;
        if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "撮影開始されました。 startDate: " + startDate + " endDate: " + endDate + " recTime: " + progressStartNum + " dispRecTime: " + dispRecTimeMs + " flgMiniature: " + miniatureMode);
        // A zero or negative length is only logged, and the start carries on.
        if (progressStartNum <= 0) {
            AppLog.error(RemoconV21Activity.TAG,
                "撮影時間が足りません。 recTime: " + progressStartNum + " timerMode: "
                    + activity.remoconSetting.timerMode + " flgMovieMode: " + activity.remoconSetting.flgMovieMode
                    + " movieRecodeTimeShort: " + activity.remoconSetting.movieRecodeTimeShort
                    + " remSecHi: " + activity.liveviewStatus.getRemSecHi() + " remSecLow: "
                    + activity.liveviewStatus.getRemSecLow());
        }

        // 動画撮影画面を表示
        TextView textView = (TextView) activity.findViewById(R.id.textView_shutter_v21);
        // During recording, the "Stop" text and the ring replace the shutter image. The short
        // modes below switch this back.
        textView.setText("Stop");
        textView.setVisibility(android.view.View.VISIBLE);
        ImageView shutterView = (ImageView) activity.findViewById(R.id.imageView_shutter_v21);
        shutterView.setVisibility(android.view.View.GONE);

        blinkOn = false;
        shutterRingView = (ImageView) activity.findViewById(R.id.imageView_shutter_ring_v21);
        shutterRingView.setVisibility(android.view.View.VISIBLE);

        // ショート動画の場合はシャッターアニメーションを無効とする。
        if (activity.remoconSetting.flgMovieMode == 51 || activity.remoconSetting.flgMovieMode == 55) {
            shutterRingView.setVisibility(android.view.View.INVISIBLE);
            shutterView.setVisibility(android.view.View.VISIBLE);
            textView.setVisibility(android.view.View.GONE);

            if (AppLog.isDebug()) AppLog.debug(RemoconV21Activity.TAG, "ショート動画なのでシャッターアニメーションも無効とします。");
        }

        // The same 250 ms fade pair as the countdown; RingLoopListener chains the fade-in onto the
        // fade-out.
        fadeOutAnim = new AlphaAnimation(1f, 0f);
        fadeOutAnim.setDuration(250);
        fadeOutAnim.setAnimationListener(new RingLoopListener(this));

        fadeInAnim = new AlphaAnimation(0f, 1f);
        fadeInAnim.setDuration(250);

        // 撮影時間表示用のビュー
        intervalCountView = (TextView) activity.findViewById(R.id.textView_intervalCountMovie_v21);
        movieTimeStartView = (TextView) activity.findViewById(R.id.textView_movieTimeStart_v21);
        movieTimeEndView = (TextView) activity.findViewById(R.id.textView_movieTimeEnd_v21);
        movieTimeProgress = (ProgressBar) activity.findViewById(R.id.progressBar_movieTime_v21);

        // インターバル動画の場合はカウントを表示する。
        if (activity.remoconSetting.timerMode == RemoconV21Activity.TIMER_INTERVAL
            && (activity.remoconSetting.flgMovieMode == 52
                || activity.remoconSetting.flgMovieMode == 53
                || activity.remoconSetting.flgMovieMode == 55)) {
            // For example, intervalCount 3 and intervalTotal 10 show "3/10".
            String countStr = activity.intervalCount + "/" + activity.intervalTotal;
            intervalCountView.setVisibility(android.view.View.VISIBLE);
            intervalCountView.setText(countStr);
        } else {
            intervalCountView.setVisibility(android.view.View.INVISIBLE);
            intervalCountView.setText("");
        }

        movieTimeStartView.setText("0s");
        // The bar runs from 0 to the display length in ms, the same unit as progressNum in tick;
        // 10000 gives max 10000 and "-10s".
        movieTimeEndView.setText("-" + dispRecTimeMs / 1000 + "s");
        movieTimeProgress.setMax(dispRecTimeMs);
        movieTimeProgress.setProgress(0);

        TextView shootMovieView = (TextView) activity.findViewById(R.id.textView_shootingMovie_v21);
        if (activity.remoconSetting.flgMovieMode == RemoconV21Activity.MOVIE_FULL) {
            // MOVIE_FULL shows a running clock starting at "00:00:00" and hides the bar and its
            // labels.
            restNumView = (BorderTextView) activity.findViewById(R.id.textView_restNum_v21);
            String restNumStr = "00:00:00";
            restNumView.setText(restNumStr);
            shootMovieView.setVisibility(android.view.View.INVISIBLE);
            movieTimeStartView.setVisibility(android.view.View.INVISIBLE);
            movieTimeEndView.setVisibility(android.view.View.INVISIBLE);
            movieTimeProgress.setVisibility(android.view.View.INVISIBLE);

            ((ImageView) activity.findViewById(R.id.imageView_fullMovieRec_v21)).setVisibility(android.view.View.VISIBLE);
        }
        else if (activity.remoconSetting.flgMovieMode == 51) {
            shootMovieView.setVisibility(android.view.View.INVISIBLE);
            movieTimeStartView.setVisibility(android.view.View.INVISIBLE);
            movieTimeEndView.setVisibility(android.view.View.INVISIBLE);
            movieTimeProgress.setVisibility(android.view.View.INVISIBLE);

            BorderTextView restTimeView = (BorderTextView) activity.findViewById(R.id.textView_restNum_v21);
            restTimeView.setVisibility(android.view.View.INVISIBLE);

            FrameLayout shortRestTimeLayout = (FrameLayout) activity.findViewById(R.id.layout_shortMovieRestTime_v21);
            shortRestTimeLayout.setVisibility(android.view.View.VISIBLE);

            // Mode 51 shows the full length in seconds and an empty circle at angle 0, and hides
            // both the bar and the clock.
            shortRestTimeImage = (ImageView) activity.findViewById(R.id.imageView_shortMovieRestTime_v21);
            shortRestProgressImage = (ImageView) activity.findViewById(R.id.imageView_shortMovieRestProgress_v21);
            int restResId = activity.getShortMovieRestTimeImage(dispRecTimeMs / 1000);
            shortRestTimeImage.setImageResource(restResId);

            // 残り時間バーを初期化
            int progressTime = 0;
            restResId = activity.getShortMovieRestProgressImage(progressTime);
            shortRestProgressImage.setImageResource(restResId);
        }
        else if (activity.remoconSetting.flgMovieMode == 52 || activity.remoconSetting.flgMovieMode == 53 || activity.remoconSetting.flgMovieMode == 55) {
            // Modes 52, 53 and 55 show the bar with its start and end labels.
            shootMovieView.setVisibility(android.view.View.VISIBLE);
            movieTimeStartView.setVisibility(android.view.View.VISIBLE);
            movieTimeEndView.setVisibility(android.view.View.VISIBLE);
            movieTimeProgress.setVisibility(android.view.View.VISIBLE);
        }

        boolean propAreaFixed = activity.isPropAreaFixed();
        // The area slides up, and PropAreaHideListener sets it GONE when the animation ends.
        // killTimer slides it back down under the same condition.
        if ((activity.remoconSetting.flgMovieMode == RemoconV21Activity.MOVIE_FULL && !propAreaFixed) || activity.remoconSetting.flgMovieMode == 51) {
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layout_cameraPropArea_v21);

            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.parts_trans_up);
            anim.setDuration(300);
            anim.setAnimationListener(new PropAreaHideListener(this, layout));
            // The area is made VISIBLE before the animation starts so the slide is seen even if
            // the area was hidden.
            layout.setVisibility(android.view.View.VISIBLE);
            layout.startAnimation(anim);

            ((ImageView) activity.findViewById(R.id.imageView_takeMode_v21)).setVisibility(android.view.View.INVISIBLE);
        }
    }
}
