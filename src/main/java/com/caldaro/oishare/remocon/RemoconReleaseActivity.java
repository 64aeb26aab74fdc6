package com.caldaro.oishare.remocon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.camera.RemoconConnection;
import app.util.AppLogger;
import app.util.SettingsStore;

import com.caldaro.oishare.AppBaseActivity;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shutter-release remote over Wi-Fi: the shutter button sends exec_shutter commands one at a time
 * from requestQueue, and the camera's push events arrive over RemoconConnection. Subclasses
 * replace the transport by overriding requestHttpToCamera and the mode and push-notice hooks.
 */
public class RemoconReleaseActivity extends AppBaseActivity {
    private static final String TAG = RemoconReleaseActivity.class.getSimpleName();

    /**
     * Requests are keyed by the camera's own address, which the BLE subclass maps to its commands;
     * requestHttpToCamera sends them to the configured camera host.
     */
    static final String CAMERA_URL = "http://192.168.0.10";
    static final String SHUTTER_URL = CAMERA_URL + "/exec_shutter.cgi?com=";
    static final String MODE_SHUTTER_URL = CAMERA_URL + "/switch_cammode.cgi?mode=shutter";

    /** RemoconConnection stops reading when a chunk equal to this arrives. */
    public String disconnectSignal = "disconnect";

    /** Pending camera requests; the head is the one in progress. */
    protected final ArrayList<String> requestQueue = new ArrayList<String>();
    /** The request last sent (or the mode the camera was put in). */
    protected String currentRequest = null;
    /** Set when the screen closes on purpose, so onStop keeps the connection alone. */
    protected boolean closing = false;
    /** Locks the controls while the camera is busy. */
    protected boolean controlLocked = false;
    protected boolean darkTheme = false;
    protected boolean movieRecording = false;
    /** True while the camera is in release mode for this screen. */
    protected boolean releaseActive = false;
    protected boolean timerEnabled = false;
    protected boolean timerRunning = false;
    /** A movie stop that waits for the running recording to end. */
    protected boolean stopPending = false;
    protected boolean soundEnabled = false;
    protected boolean noiseReduction = false;
    protected byte[] lastEvent = null;
    /** Seconds recorded by the movie timer. */
    protected int elapsedTime = 0;
    protected SoundPool soundPool = null;
    protected View movieIndicator = null;

    private int requestDelay = 0;
    private int shutterSoundId = 0;
    private boolean shutterPressed = false;
    private RemoconConnection pushConnection = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable movieTimerTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debugIfLoggable(TAG, "onCreate");
        SettingsStore settings = getApp().getSettings();
        darkTheme = settings.getSettingBoolean("settings.is.remoconNight");
        soundEnabled = settings.getSettingBoolean("settings.is.remoconSound");
        setContentView(R.layout.activity_remocon_release);
        movieIndicator = findViewById(R.id.imageView_movieIndicator);
        soundPool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .build();
        findViewById(R.id.btn_shutter).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onShutterTouch(event);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.debugIfLoggable(TAG, "onResume");
        closing = false;
        SettingsStore settings = getApp().getSettings();
        String timerMovieTime = settings.getSettingString("settings.timerMovieTime");
        timerEnabled = timerMovieTime != null && !timerMovieTime.equals("0");
        if (soundEnabled && shutterSoundId == 0) {
            shutterSoundId = soundPool.load(getApplicationContext(), R.raw.shut_01, 0);
        }
        releaseActive = true;
        changeReleaseMode();
        createReleasePushNotice();
    }

    @Override
    protected void onPause() {
        AppLogger.debugIfLoggable(TAG, "onPause");
        if (timerRunning) {
            stopTimer(true);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!closing) {
            finishForRemoconRelease();
        }
    }

    @Override
    protected void onDestroy() {
        finishForRemoconRelease();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Back closes the remote and returns to home (result 2). */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closing = true;
            finishForRemoconRelease();
            setResult(2);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Half press and full press while held, release when the finger lifts. */
    private boolean onShutterTouch(MotionEvent event) {
        if (controlLocked) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                shutterPressed = true;
                ((ImageView) findViewById(R.id.btn_shutter)).setImageResource(
                        darkTheme ? R.drawable.btn_shutter_on_dark : R.drawable.btn_shutter_on);
                if (getApp().isMovieMode()) {
                    prepareMovieShutter();
                } else {
                    playSound(shutterSoundId);
                    requestToQueue(SHUTTER_URL + "1st2ndpush");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!shutterPressed) {
                    break;
                }
                shutterPressed = false;
                ((ImageView) findViewById(R.id.btn_shutter)).setImageResource(
                        darkTheme ? R.drawable.remocon_shutter_button : R.drawable.btn_shutter);
                if (getApp().isMovieMode()) {
                    if (movieRecording && timerRunning) {
                        stopPending = true;
                    } else {
                        releaseMovieShutter();
                    }
                } else {
                    requestToQueue(SHUTTER_URL + "2nd1strelease");
                }
                break;
        }
        return true;
    }

    /** Puts the camera in release mode. */
    protected void changeReleaseMode() {
        requestToQueue(MODE_SHUTTER_URL);
    }

    /** Opens the camera's push-event channel. */
    protected void createReleasePushNotice() {
        if (pushConnection == null) {
            pushConnection = new RemoconConnection(this);
        }
    }

    /** Leaves release mode: closes the push-event channel. */
    protected void finishForRemoconRelease() {
        if (!releaseActive) {
            return;
        }
        releaseActive = false;
        if (pushConnection != null) {
            final RemoconConnection connection = pushConnection;
            pushConnection = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (connection.in != null) {
                        connection.killSocket();
                    }
                }
            }).start();
        }
    }

    /** The push-event channel or the Wi-Fi link failed. */
    public void onCommunicationError() {
        AppLogger.debugIfLoggable(TAG, "onCommunicationError");
        if (closing || isFinishing()) {
            return;
        }
        closing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.common_comm_error);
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

    /** One chunk from the push-event channel. */
    public void onDataReceived(byte[] data) {
        receivePushEvent(data);
    }

    /** Splits a push event into its id (first byte) and its data. */
    public synchronized void receivePushEvent(byte[] event) {
        if (event == null || event.length == 0) {
            return;
        }
        lastEvent = event;
        byte[] body = new byte[event.length - 1];
        System.arraycopy(event, 1, body, 0, body.length);
        onPushEventExecution(event[0], body);
    }

    /** Event 1 is the camera starting a recording, event 2 the recording ending. */
    public void onPushEventExecution(byte id, byte[] data) {
        AppLogger.debugIfLoggable(TAG, "onPushEventExecution id: " + id);
        if (id == 1) {
            setRecordingState(true);
        } else if (id == 2) {
            setRecordingState(false);
        }
    }

    /** Stops the movie timer; a natural end (cancel false) also ends the recording. */
    protected void stopTimer(boolean cancel) {
        if (movieTimerTask != null) {
            handler.removeCallbacks(movieTimerTask);
            movieTimerTask = null;
        }
        timerRunning = false;
        if (!cancel || stopPending) {
            stopPending = false;
            releaseMovieShutter();
        }
    }

    protected void waitMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void setRecordingState(boolean recording) {
        movieRecording = recording;
        if (movieIndicator != null) {
            movieIndicator.setActivated(recording);
        }
    }

    /** While noise reduction runs after a long exposure, the controls stay locked. */
    protected void setNoiseEnabled(boolean enabled) {
        noiseReduction = enabled;
        controlLocked = enabled;
    }

    protected void playSound(int soundId) {
        if (soundEnabled && soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    /** Delay before the next request is sent. */
    protected void setRequestDelay(int millis) {
        requestDelay = millis;
    }

    /**
     * Presses the movie button. With the movie timer on, the recording starts here and the timer
     * ends it after settings.timerMovieTime seconds.
     */
    protected void prepareMovieShutter() {
        playSound(shutterSoundId);
        requestToQueue(SHUTTER_URL + "1st2ndpush");
        if (timerEnabled && !movieRecording) {
            setRecordingState(true);
            elapsedTime = 0;
            String timerMovieTime = getApp().getSettings().getSettingString("settings.timerMovieTime");
            final int seconds = Integer.parseInt(timerMovieTime);
            timerRunning = true;
            movieTimerTask = new Runnable() {
                @Override
                public void run() {
                    elapsedTime++;
                    if (elapsedTime >= seconds) {
                        movieTimerTask = null;
                        stopTimer(false);
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(movieTimerTask, 1000);
        }
    }

    /** Releases the movie button; without the timer each press and release toggles recording. */
    protected void releaseMovieShutter() {
        requestToQueue(SHUTTER_URL + "2nd1strelease");
        if (timerEnabled) {
            setRecordingState(false);
        } else {
            setRecordingState(!movieRecording);
        }
    }

    protected boolean isValidRequest(String request) {
        return request != null && request.startsWith(CAMERA_URL + "/");
    }

    /** Sends the request after the request delay, or drops it if it is not valid. */
    protected void executeRequest(final String request) {
        Runnable send = new Runnable() {
            @Override
            public void run() {
                if (isValidRequest(request)) {
                    requestHttpToCamera(request);
                } else {
                    AppLogger.debugIfLoggable(TAG, "invalid request: " + request);
                    nextRequest();
                }
            }
        };
        int delay = requestDelay;
        requestDelay = 0;
        if (delay > 0) {
            handler.postDelayed(send, delay);
        } else {
            handler.post(send);
        }
    }

    private void nextRequest() {
        synchronized (requestQueue) {
            if (requestQueue.size() > 0) {
                requestQueue.remove(0);
            }
            if (requestQueue.size() == 0) {
                return;
            }
        }
        executeRequest(requestQueue.get(0));
    }

    /** Sends a request over HTTP to the configured camera host, then moves the queue on. */
    protected void requestHttpToCamera(final String request) {
        currentRequest = request;
        String url = HttpClient.cameraUrl() + request.substring(CAMERA_URL.length());
        getApp().getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextRequest();
                    }
                });
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.error(TAG, "request failed: " + request + " statusCode: " + statusCode);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextRequest();
                        if (request.equals(MODE_SHUTTER_URL)) {
                            onCommunicationError();
                        }
                    }
                });
            }
        }, 5000);
    }

    /** Queues a request; it is sent at once when nothing else is pending. */
    protected void requestToQueue(String request) {
        boolean idle;
        synchronized (requestQueue) {
            requestQueue.add(request);
            idle = requestQueue.size() == 1;
        }
        if (idle) {
            executeRequest(request);
        }
    }
}
