/*
 * Runs a camera remote screen. On each resume it switches the camera to shooting mode over HTTP,
 * reads its take mode and property list, and starts a UDP live view whose frames are decoded and
 * posted to the image view. The shutter button goes through onShutter, which picks a single shot,
 * a self-timer countdown or an interval run. takePicture sends the start command for a photo, bulb
 * or live composite exposure, or movie. stopShooting and afterShot end the shot and chain the next
 * interval shot. recState, the timer fields and the interval counters are shared with the
 * package's timer classes, which call back into takePicture, finishInterval and stopShooting.
 * Command results are posted to a main-looper handler.
 */
package com.caldaro.oishare.remocon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppLogger;
import app.util.SettingsStore;

import com.caldaro.oishare.AppBaseActivity;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.R;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.garvefen.olypare.rtp.LiveviewData;

/**
 * Live-view remote control: shows the camera's live view received over UDP and shoots through the
 * camera's HTTP commands, with self-timer, interval, bulb/live composite and movie recording. The
 * timer classes of this package drive the shooting displays and read this screen's fields.
 */
public class RemoconV21Activity extends AppBaseActivity {
    static final String TAG = RemoconV21Activity.class.getSimpleName();

    /** remoconSetting.timerMode: no timer, movie length from the camera, self-timer, interval. */
    static final int TIMER_OFF = 44;
    static final int TIMER_MOVIE = 45;
    static final int TIMER_SELF = 46;
    static final int TIMER_INTERVAL = 47;
    /** remoconSetting.flgMovieMode: a normal (full-length) movie. */
    static final int MOVIE_FULL = 50;
    /** recState values. */
    static final int REC_IDLE = 0;
    /**
     * REC_PHOTO lasts only until the starttake request answers. REC_MOVIE, REC_BULB and
     * REC_LIVECOMP last until stopShooting, which sends a stop command only for these three.
     */
    static final int REC_PHOTO = 1;
    static final int REC_MOVIE = 8;
    static final int REC_BULB = 16;
    static final int REC_LIVECOMP = 56;
    /** Handler message: the self-timer countdown has run out. */
    static final int MSG_COUNTDOWN_END = 11;
    /** soundMode / timerSound value that turns the countdown sounds on. */
    static final int SOUND_ON = 31;

    /** Remote-control settings for the current shot. */
    static class RemoconSetting {
        /**
         * Starts at TIMER_OFF. changeTakeMode cycles it, and takePicture switches it to
         * TIMER_MOVIE for a movie that is not part of an interval run.
         */
        int timerMode = TIMER_OFF;
        int flgMovieMode = MOVIE_FULL;
        /** Length of a short movie in seconds; 0 when not set. */
        int movieRecodeTimeShort = 0;
        /**
         * Filled by showProperty whenever the camera reports the artfilter property.
         */
        String artFilter = null;
    }

    /** Shooting state read from the camera's properties. */
    static class CameraState {
        /**
         * Stays "P" until readTakeMode or showProperty stores the camera's answer. isBulb compares
         * it with "B", "Scene" and "Scene2".
         */
        String exposureMode = "P";
        String sceneMode = null;
        /**
         * Empty rather than null, so the equals checks in isBulb can run on it directly.
         */
        String bulbMode = "";
        /**
         * Holds "photo" or "movie". Within this class only changeTakeMode changes it, and it picks
         * the shutter image, the take-mode text and the interval-time setting key.
         */
        String shootingType = "photo";
        /** Bulb limit in minutes as text, or null for none. */
        String bulbLimitMinutes = null;
        /** Milliseconds the camera adds to a bulb (recState 16) or live composite (56) exposure. */
        String timeOffset = "0";
        String extraTimeOffset = "0";
    }

    /**
     * Live view status: remaining movie time reported by the camera, in two parts. Until the
     * camera reports one, a 29 min 59 s clip is assumed.
     */
    static class LiveviewStatus {
        private int remSecHi = 0;
        /**
         * 29 * 60 + 59 = 1799 seconds.
         */
        private long remSecLow = 29 * 60 + 59;

        int getRemSecHi() {
            return remSecHi;
        }

        long getRemSecLow() {
            return remSecLow;
        }

        void update(LiveviewData data) {
            // A frame that reports zero in both parts keeps the previous values. A new screen
            // therefore keeps 1799 s until the camera sends a nonzero time.
            if (data.getMaxMovieTimeHi() > 0 || data.getMaxMovieTimeLo() > 0) {
                remSecHi = data.getMaxMovieTimeHi();
                remSecLow = data.getMaxMovieTimeLo();
            }
        }
    }

    /**
     * Bound to the main looper, so handleMessage and every Runnable posted by the command
     * callbacks run on the UI thread. The weak reference lets a finished activity be collected
     * even while messages are still queued.
     */
    static class RemoconV21Handler extends Handler {
        final WeakReference<RemoconV21Activity> activityRef;

        RemoconV21Handler(RemoconV21Activity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<RemoconV21Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoconV21Activity activity = activityRef.get();
            // The activity has already been collected, so the message is dropped.
            if (activity == null) {
                return;
            }
            // MSG_COUNTDOWN_END is the only message handled. It fires the shot once a self-timer
            // countdown has run out.
            if (msg.what == MSG_COUNTDOWN_END) {
                activity.takePicture();
            }
        }
    }

    /**
     * These three objects are final and are read directly by the timer classes. They are created
     * once per activity and changed in place.
     */
    final RemoconSetting remoconSetting = new RemoconSetting();
    final CameraState camera = new CameraState();
    final LiveviewStatus liveviewStatus = new LiveviewStatus();
    Handler handler;
    SoundPool soundPool;
    /**
     * Set from the SoundPool load in onCreate. countdownSoundId reuses the same sound.
     */
    int beepSoundId = 0;
    int countdownSoundId = 0;
    /**
     * Set in onResume to SOUND_ON or 0 from the remocon sound setting. takePicture beeps only when
     * it equals SOUND_ON.
     */
    int soundMode = 0;
    int timerSound = 0;

    /** Camera-reported movie time in ms, or -1 to use the clock. */
    int movieRecMs = -1;
    int blinkCount = 0;
    /**
     * countdownTick, countdownCount and blinkCount are zeroed by prepareCountdown. startSelfTimer
     * then sets countdownCount to the timer's seconds.
     */
    int countdownTick = 0;
    int countdownCount = 0;
    /** Seconds at the end of an interval wait that count down with sound and images. */
    int countdownNum = -1;
    /**
     * Uptime milliseconds from SystemClock when prepareCountdown last ran; -1 before that.
     */
    long countdownStartTime = -1L;
    /**
     * Number of the current shot in an interval run, starting at 1, and 0 outside a run. afterShot
     * and finishInterval compare it with intervalTotal, which onShutter reads from settings.
     */
    int intervalCount = 0;
    int intervalLoopCount = 0;
    int intervalTotal = 0;
    /**
     * Milliseconds between recTimer.startDate and the call to stopShooting, on the uptime clock.
     */
    int bulbElapsedTime = 0;
    int recState = REC_IDLE;
    /** Set while the shutter press of a short movie is still being handled. */
    boolean flgShutter = false;
    Calendar recTimeCalendar;
    SimpleDateFormat recTimeFormat;
    MovieTimer movieTimer;
    PersonalTimer countdownTimer;
    PersonalTimer recTimer;
    /**
     * Points to the same LivebulbTimer as recTimer during a bulb or live composite exposure.
     * stopShooting clears it.
     */
    Object bulbTask;
    /**
     * The startmovietake command while a movie runs; stopShooting sets it back to null.
     */
    String movieRecRequest;

    private RemoconLiveviewCtrl liveviewCtrl;
    /**
     * Guards startLiveview and stopLiveview, so each start is paired with at most one stop and the
     * stopliveview command.
     */
    private boolean liveviewRunning = false;
    /**
     * Set by back and by the first communication error, so later errors show no further dialog.
     * onResume clears it.
     */
    private boolean closing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV21Activity.onCreate");
        setContentView(R.layout.activity_remocon_v21);
        // Created before anything that posts to it; every command callback and live-view frame
        // goes through this handler.
        handler = new RemoconV21Handler(this);
        recTimeCalendar = Calendar.getInstance();
        recTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The sound loads asynchronously. A play call made before loading finishes produces no
        // sound.
        soundPool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .build();
        beepSoundId = soundPool.load(getApplicationContext(), R.raw.shut_01, 1);
        countdownSoundId = beepSoundId;

        findViewById(R.id.imageView_shutter_v21).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShutter();
            }
        });
        // The label stands in for the button during a self-timer or bulb exposure. Routing it to
        // onShutter too makes a tap on "Stop" end the shot.
        findViewById(R.id.textView_shutter_v21).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShutter();
            }
        });
        findViewById(R.id.imageView_takeMode_v21).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTakeMode();
            }
        });
        // Until the camera answers, this shows the defaults: exposure "P" with the photo mode
        // text.
        showTakeMode();
        setupCameraControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV21Activity.onResume");
        // Cleared on every resume, so a communication error after returning can show its dialog
        // again.
        closing = false;
        SettingsStore settings = getApp().getSettings();
        boolean sound = settings.getSettingBoolean("settings.is.remoconSound");
        soundMode = sound ? SOUND_ON : 0;
        timerSound = soundMode;
        resetShutterView();
        // Runs on every resume, so the live view and property reads restart after each pause.
        startRecMode();
    }

    @Override
    protected void onPause() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV21Activity.onPause");
        // The interval counters are cleared first, so the afterShot reached from stopShooting ends
        // the run instead of scheduling another wait.
        intervalCount = 0;
        intervalLoopCount = 0;
        if (recState != REC_IDLE || countdownTimer != null || movieTimer != null || recTimer != null) {
            stopShooting();
        }
        // Touch AF is released while the camera link is still up, before the live view stops.
        releaseTouchAf();
        stopLiveview();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV21Activity.onDestroy");
        // The live view ends with the screen (it holds the app's one live-view thread).
        stopLiveview();
        // Drops the pending countdown message and posted Runnables, so none of them runs against
        // the destroyed screen.
        handler.removeCallbacksAndMessages(null);
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDestroy();
    }

    /** Back closes the remote and returns to home (result 2). */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Marking the screen as closing keeps a late communication error from opening a dialog
            // over it.
            closing = true;
            setResult(2);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private String cameraUrl(String command) {
        // The command is appended after a slash to HttpClient's camera base URL.
        return HttpClient.cameraUrl() + "/" + command;
    }

    /** Sends one camera command; the callback runs on the UI thread with the body, or null. */
    private void sendCommand(final String command, final CommandResult result) {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "command: " + command);
        getApp().getHttpClient().get(cameraUrl(command), new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map<String, String> headers, final byte[] body) {
                // Both outcomes are posted to the handler, so the callback always runs on the UI
                // thread, even on failure. A null body arrives as "" on success, and the failure
                // callback always gets null.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            result.onResult(true, body == null ? "" : new String(body, StandardCharsets.UTF_8));
                        }
                    }
                });
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.error(TAG, "command failed: " + command + " statusCode: " + statusCode);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            result.onResult(false, null);
                        }
                    }
                });
            }
        }, 5000);
    }

    interface CommandResult {
        void onResult(boolean ok, String body);
    }

    /**
     * Returns the text between the first opening tag and the first closing tag. For
     * "<value>P</value>" with tag "value", start is 0 and end is 8, and substring(0 + 5 + 2, 8)
     * gives "P". It returns null for a null body, a missing tag, or a closing tag found before the
     * opening one.
     */
    private static String tagValue(String body, String tag) {
        if (body == null) {
            return null;
        }
        int start = body.indexOf("<" + tag + ">");
        int end = body.indexOf("</" + tag + ">");
        if (start < 0 || end < start) {
            return null;
        }
        return body.substring(start + tag.length() + 2, end);
    }

    /** Puts the camera in shooting mode, reads its exposure mode and starts the live view. */
    private void startRecMode() {
        // Asks for shooting mode with a 640x480 live view. Failure ends the screen through the
        // error dialog.
        sendCommand("switch_cammode.cgi?mode=rec&lvqty=0640x0480", new CommandResult() {
            @Override
            public void onResult(boolean ok, String body) {
                if (!ok) {
                    onCommunicationError();
                    return;
                }
                // The two property reads are sent without waiting for each other or for the live
                // view. Each updates the screen whenever its own answer arrives.
                readTakeMode();
                readCameraProperties();
                startLiveview();
            }
        });
    }

    private void readTakeMode() {
        sendCommand("get_camprop.cgi?com=get&propname=takemode", new CommandResult() {
            @Override
            public void onResult(boolean ok, String body) {
                // A failed command passes a null body, which makes tagValue return null. The
                // previous exposure mode is then kept.
                String value = tagValue(body, "value");
                if (ok && value != null) {
                    camera.exposureMode = value;
                    showTakeMode();
                }
            }
        });
    }

    private void startLiveview() {
        // The camera's answer to switch_cammode can come after the screen paused or closed: then no live view.
        if (liveviewRunning || isFinishing() || isDestroyed()
                || !getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            return;
        }
        // The flag is set before the controller is built, so a second answer arriving during setup
        // returns at the guard.
        liveviewRunning = true;
        liveviewCtrl = new RemoconLiveviewCtrl(new RemoconLiveviewCtrl.RemoconLiveviewCallbacks() {
            @Override
            public void onStartedLiveview(final int port) {
                super.onStartedLiveview(port);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The controller reports the local port it listens on, and the camera is
                        // told to stream to that port.
                        sendCommand("exec_takemisc.cgi?com=startliveview&port=" + port, null);
                    }
                });
            }

            @Override
            public void onReceivedLiveviewData(LiveviewData data) {
                super.onReceivedLiveviewData(data);
                // Runs on the controller's callback thread, before the frame is decoded. Only the
                // bitmap is handed to the UI thread.
                liveviewStatus.update(data);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data.getLiveviewData(), 0,
                        data.getLiveviewDataSize());
                // An undecodable frame is skipped, and the previous image stays on screen.
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) findViewById(R.id.imageView_liveview_v21)).setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onTimeout() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A live-view timeout is treated like a failed command: the dialog is
                        // shown and the screen closes.
                        onCommunicationError();
                    }
                });
            }
        });
        liveviewCtrl.startLiveview(0);
    }

    private void stopLiveview() {
        if (!liveviewRunning) {
            return;
        }
        liveviewRunning = false;
        if (liveviewCtrl != null) {
            liveviewCtrl.stopLiveview();
            liveviewCtrl = null;
        }
        // The stop command is sent even while the screen is being destroyed; its answer has no
        // callback.
        sendCommand("exec_takemisc.cgi?com=stopliveview", null);
    }

    private void onCommunicationError() {
        // Only the first error opens a dialog. Errors after back or after finish are ignored.
        if (closing || isFinishing()) {
            return;
        }
        closing = true;
        stopLiveview();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.common_comm_error);
        // The dialog cannot be dismissed without its button, so each error path ends with result 2
        // and finish.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(2);
                finish();
            }
        });
        builder.show();
    }

    /** Cycles photo, self-timer, interval and movie. */
    private void changeTakeMode() {
        // The mode cannot change while a shot runs or a countdown or interval wait is pending.
        if (recState != REC_IDLE || countdownTimer != null) {
            return;
        }
        // The order is photo, then self-timer, then interval, then movie, then back to photo.
        // Movie mode always sets timerMode to TIMER_MOVIE, and leaving it resets timerMode to
        // TIMER_OFF.
        if (camera.shootingType.equals("movie")) {
            camera.shootingType = "photo";
            remoconSetting.timerMode = TIMER_OFF;
        } else if (remoconSetting.timerMode == TIMER_OFF) {
            remoconSetting.timerMode = TIMER_SELF;
        } else if (remoconSetting.timerMode == TIMER_SELF) {
            remoconSetting.timerMode = TIMER_INTERVAL;
        } else {
            camera.shootingType = "movie";
            remoconSetting.timerMode = TIMER_MOVIE;
        }
        showTakeMode();
    }

    private void showTakeMode() {
        TextView modeText = (TextView) findViewById(R.id.textView_takeMode_v21);
        String mode;
        if (camera.shootingType.equals("movie")) {
            mode = getString(R.string.remocon_mode_movie);
        } else if (remoconSetting.timerMode == TIMER_SELF) {
            mode = getString(R.string.remocon_mode_self_timer);
        } else if (remoconSetting.timerMode == TIMER_INTERVAL) {
            mode = getString(R.string.remocon_mode_interval);
        } else {
            mode = getString(R.string.remocon_mode_photo);
        }
        // For example, "M" in self-timer mode shows "M", two spaces, then the self-timer text. The
        // shutter image is refreshed here too, because movie mode has its own button image.
        modeText.setText(camera.exposureMode + "  " + mode);
        ((ImageView) findViewById(R.id.imageView_shutter_v21)).setImageResource(getShutterImages(true, false)[0]);
    }

    private boolean isBulb() {
        // True for exposure mode "B", for a livetime or livecomp bulb mode, or for Scene or Scene2
        // when the scene mode is NightLiveComposit. sceneMode is checked for null first because,
        // unlike bulbMode, it starts as null.
        return camera.exposureMode.equals("B") || camera.bulbMode.equals("livetime")
                || camera.bulbMode.equals("livecomp")
                || ((camera.exposureMode.equals("Scene") || camera.exposureMode.equals("Scene2"))
                        && camera.sceneMode != null && camera.sceneMode.equals("NightLiveComposit"));
    }

    /** The shutter button: starts a shot or stops the one in progress. */
    void onShutter() {
        // While anything runs, including an interval run between shots, the button acts as stop
        // and cancels the rest of the run.
        if (recState != REC_IDLE || countdownTimer != null || intervalCount > 0) {
            intervalCount = 0;
            intervalLoopCount = 0;
            stopShooting();
            return;
        }
        if (remoconSetting.timerMode == TIMER_INTERVAL) {
            // Counters are reset before the first shot, because shootIntervalOnce increments
            // intervalCount to 1.
            intervalTotal = intervalSetting("settings.intervalCountNormal");
            intervalCount = 0;
            intervalLoopCount = 0;
            shootIntervalOnce();
        } else if (remoconSetting.timerMode == TIMER_SELF) {
            startSelfTimer();
        } else {
            takePicture();
        }
    }

    private int intervalSetting(String key) {
        String value = getApp().getSettings().getSettingString(key);
        try {
            // A missing or non-numeric setting counts as 1. A one-shot interval run therefore ends
            // after its first shot.
            return value == null ? 1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private int intervalMillis() {
        String key = camera.shootingType.equals("movie") ? "settings.intervalTimeMovie" : "settings.intervalTimeNormal";
        String value = getApp().getSettings().getSettingString(key);
        try {
            // The setting holds seconds, so "2.5" becomes 2500 ms. A missing value makes
            // parseFloat throw, and that case, like any unparsable text, falls back to 3000 ms.
            return (int) (Float.parseFloat(value) * 1000);
        } catch (Exception e) {
            return 3000;
        }
    }

    private void startSelfTimer() {
        String value = getApp().getSettings().getSettingString("settings.timerContTime");
        int seconds;
        try {
            seconds = Integer.parseInt(value);
        } catch (Exception e) {
            // A missing or non-numeric setting gives a 2-second self-timer.
            seconds = 2;
        }
        // prepareCountdown zeroes countdownCount, so the seconds must be stored after it.
        prepareCountdown();
        countdownCount = seconds;
        // The shutter button gives way to its label, where the countdown shows the seconds left and Stop.
        findViewById(R.id.imageView_shutter_v21).setVisibility(View.GONE);
        findViewById(R.id.textView_shutter_v21).setVisibility(View.VISIBLE);
        countdownTimer = new CountdownTimer(this, seconds);
        countdownTimer.startTimer(0, 500);
    }

    /** Takes one shot (or starts a bulb exposure or a recording) as the mode says. */
    void takePicture() {
        // Only a self-timer countdown is killed here. An interval wait is cleared by
        // finishInterval before it calls for the next shot, and the instanceof check is false for
        // null.
        if (countdownTimer instanceof CountdownTimer) {
            countdownTimer.killTimer();
            countdownTimer = null;
        }
        if (camera.shootingType.equals("movie")) {
            // recState is set before the camera answers, so the stop button works at once. A
            // failed start goes through stopShooting, which sends stopmovietake and then
            // afterShot.
            recState = REC_MOVIE;
            movieRecRequest = "exec_takemisc.cgi?com=startmovietake&liveview=on";
            sendCommand(movieRecRequest, new CommandResult() {
                @Override
                public void onResult(boolean ok, String body) {
                    if (!ok) {
                        stopShooting();
                    }
                }
            });
            // An interval run keeps TIMER_INTERVAL, so the movie is one shot of the run.
            if (remoconSetting.timerMode != TIMER_INTERVAL) {
                remoconSetting.timerMode = TIMER_MOVIE;
            }
            movieTimer = new MovieTimer(this);
            movieTimer.startTimer(0, 500);
            return;
        }
        if (isBulb()) {
            // Live composite uses REC_LIVECOMP, and every other bulb kind uses REC_BULB.
            // stopShooting sends stoptake for both.
            recState = camera.bulbMode.equals("livecomp") ? REC_LIVECOMP : REC_BULB;
            sendCommand("exec_takemotion.cgi?com=starttake", null);
            LivebulbTimer timer = new LivebulbTimer(this);
            // One timer is kept in both fields: recTimer gives stopShooting the start time, and
            // bulbTask marks the running exposure.
            recTimer = timer;
            bulbTask = timer;
            ((ImageView) findViewById(R.id.imageView_shutter_v21)).setVisibility(View.GONE);
            TextView label = (TextView) findViewById(R.id.textView_shutter_v21);
            label.setText("Stop");
            label.setVisibility(View.VISIBLE);
            timer.startTimer(0, 500);
            return;
        }
        recState = REC_PHOTO;
        if (soundMode == SOUND_ON) {
            soundPool.play(beepSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
        sendCommand("exec_takemotion.cgi?com=starttake", new CommandResult() {
            @Override
            public void onResult(boolean ok, String body) {
                // The photo is finished once the camera answers, whether or not it succeeded. A
                // failure cancels the rest of an interval run.
                recState = REC_IDLE;
                if (!ok) {
                    intervalCount = 0;
                    intervalLoopCount = 0;
                } else if (intervalCount == 0) {
                    showRecview();
                }
                afterShot();
            }
        });
    }

    private void shootIntervalOnce() {
        // Counting comes first, so the first shot is number 1 and afterShot sees how many shots
        // are done.
        intervalCount++;
        intervalLoopCount = intervalCount;
        takePicture();
    }

    /** After a finished shot, an interval run waits for the next one or ends. */
    private void afterShot() {
        // With intervalTotal 3, shots 1 and 2 start an interval wait, and after shot 3 the counts
        // are equal and the run ends. Outside a run, intervalCount is 0 and only the shutter view
        // is reset.
        if (intervalCount > 0 && intervalCount < intervalTotal) {
            countdownTimer = new IntervalShutterTimer(this, intervalMillis(), getApp().getSettings());
            countdownTimer.startTimer(0, 500);
        } else {
            intervalCount = 0;
            intervalLoopCount = 0;
            resetShutterView();
        }
    }

    // ---- review of the last shot (RemoconRecviewActivity) ------------------------------------

    /** The review screen's answer: 2 (camera off, shared, connection lost) closes the remote too. */
    private final androidx.activity.result.ActivityResultLauncher<android.content.Intent> recviewLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The remote closes with the same result 2 when the review screen ends
                        // that way. Other results leave the remote open.
                        if (result.getResultCode() == 2) {
                            setResult(2);
                            finish();
                        }
                    });

    /**
     * After a single photo, unless the review time (settings.imgChk) is off, fetches the camera's
     * last picture (getlastjpg) and shows it on the review screen, which takes it from
     * RemoconActivity.mainBitmap.
     */
    private void showRecview() {
        // Only the exact text "0" turns review off. A missing setting still fetches the picture.
        if ("0".equals(getApp().getSettings().getSettingString("settings.imgChk"))) {
            return;
        }
        getApp().getHttpClient().get(cameraUrl("exec_takemisc.cgi?com=getlastjpg"), new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
                if (body == null) {
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The first pass reads only the size. The sample size then keeps the long side
                // near 2048: a 4608x3456 picture gives 4608 / 2048 = 2 and decodes to 2304x1728.
                // Anything up to 4095 pixels keeps 1.
                BitmapFactory.decodeByteArray(body, 0, body.length, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 2048);
                final Bitmap picture = BitmapFactory.decodeByteArray(body, 0, body.length, options);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The picture is dropped if decoding failed, the screen is closing, or a
                        // new shot started while it downloaded.
                        if (picture == null || isFinishing() || recState != REC_IDLE) {
                            return;
                        }
                        // The review screen reads the picture from this static field, so it must
                        // be set before the launch.
                        RemoconActivity.mainBitmap = picture;
                        recviewLauncher.launch(new android.content.Intent(RemoconV21Activity.this, RemoconRecviewActivity.class));
                    }
                });
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.error(TAG, "last picture not read, statusCode: " + statusCode);
            }
        }, 15000);
    }

    /** Ends whatever is running: exposure, recording, countdown and interval wait. */
    void stopShooting() {
        if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV21Activity.stopShooting recState: " + recState);
        // The state is copied before it is reset, so the matching stop command can still be chosen
        // below.
        int state = recState;
        recState = REC_IDLE;
        bulbTask = null;
        movieRecRequest = null;
        if (countdownTimer != null) {
            countdownTimer.killTimer();
            countdownTimer = null;
        }
        if (recTimer != null) {
            // Measured on the uptime clock from the timer's startDate before the timer is killed.
            bulbElapsedTime = (int) (SystemClock.uptimeMillis() - recTimer.startDate);
            recTimer.killTimer();
            recTimer = null;
        }
        if (movieTimer != null) {
            movieTimer.killTimer();
            movieTimer = null;
        }
        flgShutter = false;
        // Movie, bulb and live composite run on the camera until they are told to stop, so
        // afterShot waits for the stop command's answer. Any other state calls afterShot at once.
        if (state == REC_MOVIE || state == REC_BULB || state == REC_LIVECOMP) {
            sendCommand(state == REC_MOVIE ? "exec_takemisc.cgi?com=stopmovietake" : "exec_takemotion.cgi?com=stoptake", new CommandResult() {
                @Override
                public void onResult(boolean ok, String body) {
                    afterShot();
                }
            });
        } else {
            afterShot();
        }
    }

    /** The interval wait ran out: take the next shot of the run. */
    void finishInterval() {
        // Cleared first so the wait timer is not still counted as a running countdown when the
        // next shot starts.
        countdownTimer = null;
        if (intervalCount < intervalTotal) {
            shootIntervalOnce();
        } else {
            intervalCount = 0;
            intervalLoopCount = 0;
            resetShutterView();
        }
    }

    /** Resets the countdown counters before a self-timer or an interval wait. */
    void prepareCountdown() {
        countdownTick = 0;
        countdownCount = 0;
        // The last 3 seconds of the wait are counted down with sound and images.
        countdownNum = 3;
        blinkCount = 0;
        countdownStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Restores the idle layout: shutter image shown, Stop label hidden, countdown, ring,
     * interval-wait and bulb areas hidden, and the property area shown again.
     */
    private void resetShutterView() {
        ImageView shutter = (ImageView) findViewById(R.id.imageView_shutter_v21);
        shutter.setImageResource(getShutterImages(true, false)[0]);
        shutter.setVisibility(View.VISIBLE);
        findViewById(R.id.textView_shutter_v21).setVisibility(View.GONE);
        findViewById(R.id.imageView_shutter_ring_v21).setVisibility(View.INVISIBLE);
        findViewById(R.id.imageView_countdown_v21).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_intervalWait_v21).setVisibility(View.GONE);
        findViewById(R.id.layout_livebulb_v21).setVisibility(View.GONE);
        setIntervalLayoutVisible(false);
    }

    /** Shutter button images: [0] the button, [1] its pressed state. */
    int[] getShutterImages(boolean enabled, boolean pressed) {
        // A disabled button uses the same image for both states. Element [1] is otherwise the
        // pressed image for photo and movie alike.
        if (!enabled) {
            return new int[] { R.drawable.remocon_v21_shutter_disabled, R.drawable.remocon_v21_shutter_disabled };
        }
        if (camera.shootingType.equals("movie")) {
            return new int[] { pressed ? R.drawable.btn_shutter_on : R.drawable.remocon_v21_shutter_movie,
                    R.drawable.btn_shutter_on };
        }
        return new int[] { pressed ? R.drawable.btn_shutter_on : R.drawable.btn_shutter, R.drawable.btn_shutter_on };
    }

    /** The countdown digit image for count (0 and below show the last one). */
    int getCountdownImage(int count) {
        // The same drawable is returned for every count.
        return R.drawable.remocon_v21_countdown;
    }

    /** The remaining-seconds image of a short movie. */
    int getShortMovieRestTimeImage(int seconds) {
        // The same drawable is returned for every number of seconds.
        return R.drawable.remocon_v21_short_movie_rest;
    }

    /** The circular progress image of a short movie for degrees 0..360. */
    int getShortMovieRestProgressImage(int degrees) {
        // The same drawable is returned for every angle.
        return R.drawable.remocon_v21_short_movie_progress;
    }

    /** In landscape the property area has its own column and stays shown while shooting. */
    boolean isPropAreaFixed() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Shows the interval run's count in place of the camera properties. */
    void setIntervalLayoutVisible(boolean visible) {
        LinearLayout propArea = (LinearLayout) findViewById(R.id.layout_cameraPropArea_v21);
        TextView count = (TextView) findViewById(R.id.textView_livebulbCount_v21);
        if (visible) {
            // For example, the second shot of five shows "2/5".
            count.setText(intervalCount + "/" + intervalTotal);
            findViewById(R.id.layout_livebulb_v21).setVisibility(View.VISIBLE);
            count.setVisibility(View.VISIBLE);
            // In portrait the count takes the property area's place. In landscape both stay
            // visible.
            if (!isPropAreaFixed()) {
                propArea.setVisibility(View.GONE);
            }
        } else {
            count.setText("");
            // Hiding leaves layout_livebulb to resetShutterView, which hides it.
            propArea.setVisibility(View.VISIBLE);
        }
    }

    // ---- camera controls: touch AF and the camera's properties -----------------------------------

    /** The camera properties the screen shows and changes, with the view of each. */
    private static final String[] CONTROL_PROPERTIES = { "takemode", "isospeedvalue", "expcomp", "artfilter" };
    /**
     * Matched to CONTROL_PROPERTIES by index, so both arrays must keep the same order and length.
     */
    private static final int[] CONTROL_VIEWS = { R.id.textView_propTakemode_v21, R.id.textView_propIso_v21,
            R.id.textView_propExpcomp_v21, R.id.textView_propArtfilter_v21 };
    /** Each property's values as the camera describes them (get_camprop desc). */
    private final Map<String, String[]> propertyValues = new LinkedHashMap<String, String[]>();
    /** Each property's value as the camera last reported it. */
    private final Map<String, String> propertyCurrent = new LinkedHashMap<String, String>();
    /** Set while a property change waits for the camera. */
    private boolean propertyBusy = false;
    /** True while the camera holds the focus on a touched point. */
    private boolean touchAfLocked = false;

    private void setupCameraControls() {
        for (int i = 0; i < CONTROL_PROPERTIES.length; i++) {
            final String name = CONTROL_PROPERTIES[i];
            View control = findViewById(CONTROL_VIEWS[i]);
            // Each control stays hidden until readCameraProperties or changeProperty reports its
            // value.
            control.setVisibility(View.GONE);
            control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeProperty(name);
                }
            });
        }
        findViewById(R.id.imageView_liveview_v21).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    touchAf((ImageView) v, event.getX(), event.getY());
                }
                // All touch events are consumed so the view keeps receiving the gesture, but only
                // the final ACTION_UP triggers focusing.
                return true;
            }
        });
    }

    /** Reads the camera's properties and their values, and shows those it has. */
    private void readCameraProperties() {
        sendCommand("get_camprop.cgi?com=desc&propname=desclist", new CommandResult() {
            @Override
            public void onResult(boolean ok, String body) {
                if (!ok || body == null) {
                    return;
                }
                // Each chunk after a <desc> marker describes one property. A chunk without a
                // propname or an enum, such as the text before the first marker, is skipped.
                for (String desc : body.split("<desc>")) {
                    String name = tagValue(desc, "propname");
                    String values = tagValue(desc, "enum");
                    if (name == null || values == null) {
                        continue;
                    }
                    // Enum values are separated by single spaces, so an enum of "a b c" becomes
                    // three values. A property described twice keeps the last list.
                    propertyValues.put(name, values.trim().split(" "));
                    showProperty(name, tagValue(desc, "value"));
                }
            }
        });
    }

    /** Sets the property to its next value on the camera, then shows what the camera reports. */
    private void changeProperty(final String name) {
        String[] values = propertyValues.get(name);
        // Ignored while another change is pending, while shooting or counting down, or when the
        // camera never described the property.
        if (propertyBusy || values == null || recState != REC_IDLE || countdownTimer != null) {
            return;
        }
        // indexOf gives -1 for an unknown current value, so (−1 + 1) % n selects the first value.
        // The last value wraps to the first in the same way.
        int index = java.util.Arrays.asList(values).indexOf(propertyCurrent.get(name));
        String next = values[(index + 1) % values.length];
        propertyBusy = true;
        // Uri.encode keeps spaces and symbols in a value from breaking the query.
        sendCommand("set_camprop.cgi?com=set&propname=" + name + "&value=" + Uri.encode(next), new CommandResult() {
            @Override
            public void onResult(boolean ok, String body) {
                // The set answer is not checked. The camera is always asked again, so the display
                // shows what it actually holds.
                sendCommand("get_camprop.cgi?com=get&propname=" + name, new CommandResult() {
                    @Override
                    public void onResult(boolean ok, String body) {
                        // sendCommand calls back on failure too, so the busy flag is always
                        // cleared.
                        propertyBusy = false;
                        String value = tagValue(body, "value");
                        if (ok && value != null) {
                            showProperty(name, value);
                        }
                    }
                });
            }
        });
    }

    private void showProperty(String name, String value) {
        // Every reported property is stored, including those without a control, so changeProperty
        // can locate the current value.
        propertyCurrent.put(name, value);
        if (name.equals("takemode") && value != null) {
            camera.exposureMode = value;
            showTakeMode();
        } else if (name.equals("artfilter")) {
            remoconSetting.artFilter = value;
        }
        for (int i = 0; i < CONTROL_PROPERTIES.length; i++) {
            if (CONTROL_PROPERTIES[i].equals(name)) {
                TextView view = (TextView) findViewById(CONTROL_VIEWS[i]);
                // The control's text combines the property's label string and the raw value
                // through the remocon_prop_label format.
                view.setText(getString(R.string.remocon_prop_label, getString(propertyLabel(name)), value));
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private static int propertyLabel(String name) {
        switch (name) {
            case "takemode":
                return R.string.remocon_prop_takemode;
            case "isospeedvalue":
                return R.string.remocon_prop_iso;
            case "expcomp":
                return R.string.remocon_prop_expcomp;
            default:
                // Any name not listed gets the art filter label; only the four control properties
                // are passed here.
                return R.string.remocon_prop_artfilter;
        }
    }

    /**
     * Touch AF: the touched point of the live view, in the frame's own pixels, is sent to the camera
     * (exec_takemotion assignaflock), which focuses there and holds it for the next shot.
     */
    private void touchAf(ImageView view, float touchX, float touchY) {
        Drawable drawable = view.getDrawable();
        // Focus works only when RemoconActivity.supportAFLock allows it, a frame is on screen, and
        // nothing is being shot.
        if (!RemoconActivity.supportAFLock || !(drawable instanceof BitmapDrawable) || recState != REC_IDLE) {
            return;
        }
        Bitmap frame = ((BitmapDrawable) drawable).getBitmap();
        Matrix inverse = new Matrix();
        if (frame == null || !view.getImageMatrix().invert(inverse)) {
            return;
        }
        // The padding is removed and the inverse image matrix maps the touch into drawable
        // coordinates. The following lines scale those into the bitmap's pixels.
        float[] point = { touchX - view.getPaddingLeft(), touchY - view.getPaddingTop() };
        inverse.mapPoints(point);
        int x = (int) (point[0] * frame.getWidth() / drawable.getIntrinsicWidth());
        int y = (int) (point[1] * frame.getHeight() / drawable.getIntrinsicHeight());
        // Touches on the empty bands around a scaled frame fall outside it and are ignored.
        if (x < 0 || y < 0 || x >= frame.getWidth() || y >= frame.getHeight()) {
            return;
        }
        // The point is zero-padded to four digits, so x 200 and y 100 become "0200x0100".
        sendCommand(String.format(Locale.ROOT, "exec_takemotion.cgi?com=assignaflock&point=%04dx%04d", x, y),
                new CommandResult() {
                    @Override
                    public void onResult(boolean ok, String body) {
                        // Recorded only from the camera's answer, so releaseTouchAf sends a
                        // release only after a successful lock.
                        touchAfLocked = ok;
                    }
                });
    }

    /** Lets the camera focus on its own again. */
    private void releaseTouchAf() {
        // The flag is cleared before sending, so a second call never sends a second release.
        if (touchAfLocked) {
            touchAfLocked = false;
            sendCommand("exec_takemotion.cgi?com=releaseaflock", null);
        }
    }
}
