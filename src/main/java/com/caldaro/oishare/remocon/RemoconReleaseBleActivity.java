/*
 * Drives a camera's shutter remote over BLE on top of RemoconReleaseActivity. Touch and voice
 * input become request strings queued through the parent, and requestHttpToCamera turns each one
 * into a BLE command sent on a worker thread, one queue entry at a time. Each onResume connects
 * with the stored name and pass behind a progress spinner; the connect listener either queues a
 * first command or shows an error that finishes the activity. onPause removes the listener, stops
 * voice input and closes the spinner. Photo and movie modes share the app-wide movie flag, which
 * picks the layout, the pressed mode button and the voice hint labels.
 */
package com.caldaro.oishare.remocon;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.ble.control.BleController;
import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import app.util.VoiceInputController;
import app.wifi2.DeviceHelper;

import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.SettingsRemoconReleaseHandsfreeActivity;
import com.caldaro.oishare.view.ProgressDialogFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most request handling, queueing, timer and sound state are inherited; this subclass supplies the
 * BLE transport, the mode layouts and hands-free voice control.
 */
public class RemoconReleaseBleActivity extends RemoconReleaseActivity {
    private static final String LOG_TAG = RemoconReleaseBleActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = RemoconReleaseBleActivity.class.getSimpleName() + ":FlagmentTag";
    private ImageView photoModeButton;
    private ImageView movieModeButton;
    private LinearLayout controlPanel;
    private LinearLayout modeControls;
    private ImageView shutterButton;
    private FrameLayout movieFrame;
    private ImageView voiceButton;
    private ImageView movieHint;
    private ImageView photoHint;
    private TextView changeModeLabel;
    private ImageView voiceIcon;
    private TextView shutterLabel;

    /**
     * Fetched again from the app on every onResume, so it is null before the first resume.
     */
    BleConnectManager bleConnection;
    /**
     * Taken from bleConnection in onResume and used from the worker threads that
     * requestHttpToCamera starts.
     */
    BleController cameraClient;

    /**
     * Set only while the on-screen or voice shutter is down; the mode buttons and voice input
     * ignore touches while it is true.
     */
    private boolean shutterPressed = false;
    /**
     * Stays 0 unless onResume loads the shutter sound with sound enabled, and is then passed to
     * playSound.
     */
    private int soundId = 0;
    /**
     * Held so showErrorDialog can skip building a second dialog while one is showing; the dismiss
     * listener clears it.
     */
    Dialog warningDialog = null;

    // 音声認識設定
    private VoiceInputController speechHelper = null;
    private boolean voiceActive = false;
    /**
     * Raw map from command keys such as "change_to_movie" to the phrase to listen for; onCreate
     * fills it and both onResults and updateModeViews read it.
     */
    private HashMap voiceCommands = new HashMap();
    /**
     * Guards recognitionDialog, which is cleared both on the UI thread and on the timer thread
     * that closes it after five seconds.
     */
    final Object dialogLock = new Object();
    AlertDialog recognitionDialog = null;
    /**
     * Shared by all requests: it counts failed sends of the current command and is reset to 0 when
     * that command succeeds or runs out of retries.
     */
    private int retryCount = 0;

    private ProgressDialogFragment progressDialog;

    /**
     * モードをフォトモードに変更
     */
    private void setPhotoMode() {
        // A running self-timer is stopped first, with a 200 ms pause, so that it cannot fire after
        // the layout has switched to photo mode.
        if (timerEnabled && timerRunning) {
            stopTimer(true);
            waitMillis(200);
        }
        // Recording and noise state are turned off before the layout changes, so photo mode never
        // starts with movie-only state left on.
        setRecordingState(false);
        setNoiseEnabled(false);
        showPhotoLayout();
        resetCameraMode();
        getApp().setMovieModeState(false);
        updateModeViews();
    }

    /**
     * モードをムービーモードに変更
     */
    private void setMovieMode() {
        // Unlike setPhotoMode, this leaves the timer and recording state untouched; it only swaps
        // the layout, records the mode and refreshes the voice hints.
        showMovieLayout();
        resetCameraMode();
        getApp().setMovieModeState(true);
        updateModeViews();
    }

    /**
     * HTTP通信コマンドをBLEコマンドに変換する
     *
     * @param httpCommand HTTP通信コマンド
     * @return BLEコマンド
     */
    private String translateHttpToBleCommand(String httpCommand) {
        // Each of the six exec_shutter variants maps to "4,1,15,n", with n from 1 to 6 in the
        // order listed. For example, the com=2ndpush URL becomes "4,1,15,3", which
        // requestHttpToCamera sends as oid 15, value 3.
        switch (httpCommand) {
            case "http://192.168.0.10/exec_shutter.cgi?com=1stpush":
                httpCommand = "4,1,15,1";
                break;
            case "http://192.168.0.10/exec_shutter.cgi?com=1strelease":
                httpCommand = "4,1,15,2";
                break;
            case "http://192.168.0.10/exec_shutter.cgi?com=2ndpush":
                httpCommand = "4,1,15,3";
                break;
            case "http://192.168.0.10/exec_shutter.cgi?com=2ndrelease":
                httpCommand = "4,1,15,4";
                break;
            case "http://192.168.0.10/exec_shutter.cgi?com=1st2ndpush":
                httpCommand = "4,1,15,5";
                break;
            case "http://192.168.0.10/exec_shutter.cgi?com=2nd1strelease":
                httpCommand = "4,1,15,6";
                break;
        }
        // Strings that match no case come back unchanged, for instance the cammode switch URL or
        // the raw BLE strings "4,1,16,1" and "29,1,1,1".
        return httpCommand;
    }

    /**
     * BLE接続を切断する
     */
    private void disconnectBle() {
        // Only the listener is detached here; the link itself is closed in onStop, and only when
        // the activity is not closing and no session is active.
        bleConnection.removeConnectListener(bleConnectionListener);
        setVoiceListening(false);
        dismissProgressDialog();
    }

    /**
     * 音声認識を停止する
     */
    private void setVoiceListening(boolean enabled) {
        // The recognition dialog is closed even when no speech helper exists, so a late call still
        // clears the UI.
        dismissRecognitionDialog();
        if (speechHelper == null) {
            return;
        }
        // The flag is handed to the helper as is; onStopped on the speech listener later resets
        // the button and the hints.
        speechHelper.stopListening(enabled);
    }

    /**
     * レイアウトのViewと紐づけ
     */
    private void bindViews() {
        controlPanel = findViewById(R.id.layout_control_panel);
        movieModeButton = findViewById(R.id.btn_movie_mode);
        photoModeButton = findViewById(R.id.btn_photo_mode);
        modeControls = findViewById(R.id.layout_mode_controls);
        shutterButton = findViewById(R.id.btn_shutter);
        movieFrame = findViewById(R.id.layout_movie);
        voiceButton = findViewById(R.id.btn_voice);
        movieHint = findViewById(R.id.iv_hint_movie);
        photoHint = findViewById(R.id.iv_hint_photo);
        changeModeLabel = findViewById(R.id.tv_ready_change_mode);
        voiceIcon = findViewById(R.id.iv_maic);
        shutterLabel = findViewById(R.id.tv_ready_shutter);
    }

    /**
     * 通知ポリシーアクセスのダイアログ結果
     *
     * @param activityResult 結果
     */
    private void onNotificationPolicyResult(ActivityResult activityResult) {
        // Returning from the notification policy settings screen runs the voice start path again
        // with the flag set, so the policy prompt is not shown a second time.
        requestVoicePermission(true);
    }

    private static void dismissPermissionDialog(DialogInterface dialog, int which) {

    }

    private static void dismissSleepWarning(DialogInterface dialog, int which) {

    }

    /**
     * Returning false leaves the touch unconsumed, so the dialog's normal touch handling still
     * runs after it has been closed.
     */
    private boolean onRecognitionMessageTouch(View view, MotionEvent motionEvent) {
        dismissRecognitionDialog();
        return false;
    }

    /**
     * 音声録音設定ダイアログの結果
     */
    private void confirmRecordingSetting(boolean isPolicyAccessRequested, DialogInterface dialog, int id) {
        // Runs after the user accepts the device warning from requestVoicePermission, and starts
        // listening exactly as the warning-free branch does.
        speechHelper.startListening(VoiceInputController.ListenMode.Consecutively, isPolicyAccessRequested);
        showRecognitionDialog(isPolicyAccessRequested);
    }

    /**
     * 各種GUIにリスナーを設定
     */
    private void setTouchListeners() {
        movieModeButton.setOnTouchListener(movieModeTouchListener);
        photoModeButton.setOnTouchListener(photoModeTouchListener);
        shutterButton.setOnTouchListener(shutterTouchListener);
        voiceButton.setOnTouchListener(voiceTouchListener);
    }

    /**
     * シャッタ開始処理
     */
    private void startShutter() {
        // The pressed image follows the parent's darkTheme flag.
        if (darkTheme) {
            shutterButton.setImageResource(R.drawable.btn_shutter_on_dark);
        } else {
            shutterButton.setImageResource(R.drawable.btn_shutter_on);
        }
        shutterPressed = true;
        playSound(soundId);
        // The 400 ms delay is set before queueing, so it applies to the shutter command queued
        // next.
        setRequestDelay(400);
        // This raw BLE string passes isValidRequest through the extra check added in this class.
        // In requestHttpToCamera it splits into four parts with oid 16 and value 1, so it is sent
        // with sendVideoButtonAndWait(1, 2000).
        requestToQueue("4,1,16,1");
    }

    /**
     * シャッタ停止処理
     */
    private void stopShutter() {
        if (darkTheme) {
            shutterButton.setImageResource(2131232795);
        } else {
            shutterButton.setImageResource(R.drawable.btn_shutter);
        }
        // Only the image and the flag are reset; no release command is queued here.
        shutterPressed = false;
    }

    /**
     * エラーダイアログを表示
     *
     * @param message エラーメッセージ
     */
    private void showErrorDialog(String message) {
        // Only one error dialog is shown at a time; later messages are dropped while it is still
        // visible.
        if (warningDialog != null && warningDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Result code 2 is the same code that progressListener uses when the user cancels
                // the spinner.
                setResult(2);
                finish();
            }
        });
        warningDialog = builder.create();
        warningDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(warningDialog);
            }
        });
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field on dismiss lets a later error build a new dialog.
                warningDialog = null;
            }
        });
        warningDialog.show();
    }

    /**
     * スリープ状態警告ダイアログ表示
     */
    private void showSleepWarning() {
        SettingsStore settingsStore = getApp().getSettings();
        // The stored flag makes the sleep warning appear once per stored setting; it is written
        // before the dialog shows, so it counts as shown even if the activity is left before OK is
        // pressed.
        boolean hasWarned = settingsStore.getBoolean("is.DisplayBleRemoconSleepWarningMessage");
        if (hasWarned) {
            return;
        }
        settingsStore.putBoolean("is.DisplayBleRemoconSleepWarningMessage", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.message_camera_does_not_connected));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_ok, (dialog, id) -> dismissSleepWarning(dialog, id));
        builder.show();
    }

    private BleConnectManager.ConnectListener bleConnectionListener = new BleConnectManager.ConnectListener() {
        @Override
        public void onConnectResult(int state) {
            // Each state code is handled as written below; any code not listed falls into the
            // failure branch.
            switch (state) {
                case 0: // 接続成功
                    // On a successful connect, "29,1,1,1" is queued first. It is sent as oid 1,
                    // value 1 through sendRemoteModeAndWait, and the current request is then reset
                    // to the shutter mode URL.
                    requestToQueue("29,1,1,1");
                    resetCameraMode();
                    dismissProgressDialog();
                    break;
                // State 1 closes the spinner and resets the current request, but queues no
                // command.
                case 1:
                    dismissProgressDialog();
                    resetCameraMode();
                    break;
                // State 3 shows the pairing-failed message. closing is set first, so onStop
                // returns before calling disconnect while the error dialog finishes the activity.
                case 3:
                    disconnectBle();
                    closing = true; // このあとわざと終了させるので
                    showErrorDialog(getResources().getString(R.string.message_ble_pairing_failed));
                    break;
                // States 5 and 6 leave the connection alone and only restore the spinner's default
                // text.
                case 5:
                case 6:
                    // テキストを戻す
                    progressDialog.setMessage(getResources().getString(R.string.progress_message_control));
                    break;
                // For any other state, the listener and voice input are removed and an error is
                // shown whose OK button finishes the activity with result 2.
                default: // 接続失敗
                    disconnectBle();
                    closing = true; // このあとわざと終了させるので
                    showErrorDialog(getResources().getString(R.string.erroralert_ble_connect_failed));
                    break;
            }
        }
    };
    /**
     * 各種GUIプレスリスナー処理
     */
    View.OnTouchListener movieModeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes the touch, so a locked control or a held shutter blocks the
            // mode change completely.
            if (controlLocked || shutterPressed) {
                return true;
            }
            setMovieMode(); // ムービーモードに変更

            AnalyticsTracker tracker = AnalyticsTracker.getInstance(getApplicationContext());
            tracker.logEvent(30);
            // Returning false lets the view's default handling go on after the mode change, unlike
            // the blocked path.
            return false;
        }
    };

    View.OnTouchListener photoModeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            if (controlLocked || shutterPressed) {
                return true;
            }
            setPhotoMode(); // フォトモードに変更

            AnalyticsTracker tracker = AnalyticsTracker.getInstance(getApplicationContext());
            tracker.logEvent(31);
            return false;
        }
    };

    View.OnTouchListener shutterTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(LOG_TAG, "RemoconReleaseActivity.onTouchShutter.onTouchEvent");
            }

            // シャッタータッチ
            switch (event.getAction() & 0x00ff) {
                case MotionEvent.ACTION_DOWN:
                    // Coordinates are relative to the shutter view, so the circle test below is
                    // centred on (radius, radius).
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // シャッター範囲内判定
                    int Radius = shutterButton.getWidth() / 2;
                    // Only touches inside the circle inscribed in the button count. With a width
                    // of 200, the radius is 100: (190,100) gives 8100 < 10000 and fires, while
                    // (10,10) gives 16200 and is ignored as a corner.
                    if (Math.pow(Radius - x, 2) + Math.pow(Radius - y, 2) < Math.pow(Radius, 2)) {
                        startShutter(); // シャッター押す
                        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getApplicationContext());
                        tracker.logEvent(29);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // A release only resets the button if the press started inside the circle; a
                    // touch that began in a corner does nothing on release.
                    if (shutterPressed) {
                        stopShutter(); // シャッターボタンを離す
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
            }
            // Every shutter touch is consumed, so the view never gets default click or long-press
            // handling.
            return true;
        }
    };

    View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN is acted on; the button's pressed state, set by the speech listener
            // callbacks, picks between stopping and starting.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (controlLocked || shutterPressed) {
                    return true;
                }
                // A pressed button means listening is active, so a tap stops it; otherwise the
                // permission and policy checks begin.
                if (voiceButton.isPressed()) {
                    setVoiceListening(true);
                } else {
                    startVoiceRecognition();
                }
            }
            return true;
        }
    };

    /**
     * Registered as a field initialiser so that it exists before the activity is started, which
     * the activity result API requires.
     */
    private final ActivityResultLauncher<Intent> notificationPolicyLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onNotificationPolicyResult(result));

    private ProgressDialogFragment.ProgressListener progressListener =
            new ProgressDialogFragment.ProgressListener() {
                @Override
                public void onResult(int id, int resultType) {
                    AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".ProgressDialogFragmentListener onAction tag=" + id + " actionType=" + resultType);
                    // Result type 1 from the spinner closes the screen with result 2 and sets
                    // closing, so onStop skips the BLE disconnect.
                    if (resultType == 1) {
                        closing = true; // このあとわざと終了させるので
                        setResult(2);
                        finish(); // 本画面を閉じる
                    }
                }

                // The listener is handed to ProgressDialogFragment as a Parcelable, but
                // writeToParcel stores nothing, so no listener state is saved.
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                }
            };

    private VoiceInputController.VoiceListener speechListener = new VoiceInputController.VoiceListener() {
        @Override
        public void onStopped() {
            // The stop, unavailable and error callbacks all clear the pressed state and hide the
            // voice hints; onReady does the opposite.
            voiceButton.setPressed(false);
            voiceActive = false;
            updateModeViews();
        }

        @Override
        public void onUnavailable() {
            voiceButton.setPressed(false);
            voiceActive = false;
            updateModeViews();
        }

        @Override
        public void onReady() {
            voiceButton.setPressed(true);
            voiceActive = true;
            updateModeViews();
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onError(int error) {
            voiceButton.setPressed(false);
            voiceActive = false;
            updateModeViews();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onResults(Bundle results) {
            // Recognition results hold the candidate phrases, and every candidate is tried against
            // every command.
            List<String> resultsList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (resultsList == null) {
                return;
            }
            // No voice command is run while a movie is recording or while the shutter is locked or
            // held.
            if (movieRecording) {
                return;
            }
            // シャッタを押している最中はシャッタトリガ受け付けない
            if (controlLocked || shutterPressed) {
                return;
            }
            Map.Entry<String, String> voiceEntry;
            boolean matched = false;
            // 音声ワードが一致する場合は該当する処理を実行する
            for (String word : resultsList) {
                // A fresh iterator is taken for each recognised word, so every word is checked
                // against all entries.
                Set<Map.Entry<String, String>> set = voiceCommands.entrySet();
                Iterator<Map.Entry<String, String>> it = set.iterator();

                while (it.hasNext()) {
                    voiceEntry = it.next();

                    // Matching ignores spaces, so a candidate such as "take photo" matches a
                    // stored phrase written "takephoto".
                    if (Utilities.equalsIgnoreSpaces(voiceEntry.getValue(), word)) {
                        switch (voiceEntry.getKey()) {
                            case "change_to_movie":
                                if (!getApp().isMovieMode()) {
                                    // Inside the switch, continue skips to the next map entry, so
                                    // a command that does not fit the current mode is ignored
                                    // silently and nothing is marked matched.
                                    continue;
                                }
                                dismissRecognitionDialog(); // 調査中ダイアログ消す
                                Toast.makeText(RemoconReleaseBleActivity.this, voiceEntry.getValue(), Toast.LENGTH_SHORT).show();
                                // With the app in movie mode, a "change_to_movie" match switches
                                // to photo mode; the "change_to_photo" case below does the reverse
                                // from photo mode.
                                setPhotoMode();

                                HashMap paramsMap = new HashMap();
                                // The flag is true when the matched phrase differs from the
                                // default string resource, which marks a user-edited phrase.
                                paramsMap.put("Cusom_words", !voiceEntry.getValue().equals(getString(R.string.voice_command_change_to_movie))); //設定で手動登録ボタンストリング比較
                                AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(35, paramsMap);

                                matched = true;
                                // This break leaves only the switch, so scanning goes on through
                                // the rest of the entries and words after a match.
                                break;

                            case "change_to_photo":
                                if (getApp().isMovieMode()) {
                                    continue;
                                }
                                dismissRecognitionDialog(); // 調査中ダイアログ消す
                                Toast.makeText(RemoconReleaseBleActivity.this, voiceEntry.getValue(), Toast.LENGTH_SHORT).show();
                                setMovieMode();

                                HashMap paramsMap2 = new HashMap();
                                paramsMap2.put("Cusom_words", !voiceEntry.getValue().equals(getString(R.string.voice_command_change_to_photo))); //設定で手動登録ボタンストリング比較
                                AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(34, paramsMap2);

                                matched = true;
                                break;

                            case "shutter_movie":
                                if (getApp().isMovieMode()) {
                                    continue;
                                }
                                dismissRecognitionDialog(); // 調査中ダイアログ消す
                                Toast.makeText(RemoconReleaseBleActivity.this, voiceEntry.getValue(), Toast.LENGTH_SHORT).show();
                                startShutter();
                                stopShutter();

                                HashMap paramsMap4 = new HashMap();
                                paramsMap4.put("Cusom_words", !voiceEntry.getValue().equals(getString(R.string.voice_command_shutter_movie))); //設定で手動登録ボタンストリング比較
                                AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(33, paramsMap4);

                                matched = true;
                                break;

                            case "shutter_photo":
                                if (!getApp().isMovieMode()) {
                                    continue;
                                }
                                dismissRecognitionDialog(); // 調査中ダイアログ消す
                                Toast.makeText(RemoconReleaseBleActivity.this, voiceEntry.getValue(), Toast.LENGTH_SHORT).show();
                                // In movie mode a "shutter_photo" match prepares the movie
                                // shutter, and then either defers the stop or releases it at once.
                                prepareMovieShutter();
                                // If recording is now in progress, stopPending is set and the
                                // method returns, so the release and the analytics event below are
                                // skipped.
                                if (movieRecording) {
                                    stopPending = true;
                                    return;
                                }
                                releaseMovieShutter();
                                AnalyticsTracker tracker = AnalyticsTracker.getInstance(getApplicationContext());
                                HashMap paramsMap3 = new HashMap();
                                paramsMap3.put("Cusom_words", !voiceEntry.getValue().equals(getString(R.string.voice_command_shutter_movie))); //設定で手動登録ボタンストリング比較
                                tracker.logEventWithParams(32, paramsMap3);

                                matched = true;
                                break;

                            default:
                                // Unknown keys in the map are skipped, just like a command that
                                // does not fit the current mode.
                                continue;
                        }
                    }
                }
            }
            // 認識されない場合は認識結果をトーストで表示する
            if (!matched && !resultsList.isEmpty()) {
                // When nothing matched, the first candidate, usually the best guess, is shown so
                // the user can see what was heard.
                String error = resultsList.get(0);
                // Below Android 11, the default toast view's message TextView is recoloured. From
                // Android 11 on, text toasts have no view to reach, so a red span on the text is
                // used instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                    TextView view = (TextView) toast.getView().findViewById(android.R.id.message);
                    view.setTextColor(Color.RED);
                    toast.show();
                }
                else {
                    // The span covers the whole text, from 0 to its length, so the entire message
                    // is red.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(error);
                    ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, error.length(), 0);
                    CharSequence redError = ssb.subSequence(0, ssb.length());

                    Toast.makeText(getApplicationContext(), redError, Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    @Override
    protected void changeReleaseMode() {
        // Like createReleasePushNotice and the push event methods below, this override only logs,
        // so the parent's behaviour for these steps is replaced with nothing here.
        AppLogger.debugIfLoggable(LOG_TAG, "chengeReleaseMode");
    }


    @Override
    protected void createReleasePushNotice() {
        AppLogger.debugIfLoggable(LOG_TAG, "createReleasesPushNotice");
    }

    @Override
    protected void finishForRemoconRelease() {
        AppLogger.debugIfLoggable(LOG_TAG,"finishForRemoconReleaseActivity");
        // Only clears the parent's releaseActive flag; no command is sent to the camera.
        if(releaseActive){
            releaseActive = false;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.debugIfLoggable(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The default command phrases are loaded before any view or voice callback can read the
        // map.
        voiceCommands.putAll(SettingsRemoconReleaseHandsfreeActivity.buildDefaultKeys(this));

        bindViews();
        // 音声認識
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            // The voice button is shown only when the platform reports a recognition service;
            // otherwise it keeps its layout visibility.
            voiceButton.setVisibility(View.VISIBLE);
        }
        setTouchListeners();

        // 音声認識ヘルパ生成
        speechHelper = new VoiceInputController(getApplicationContext(), getPackageName(), speechListener);
    }

    @Override
    protected void onDestroy() {
        AppLogger.debugIfLoggable(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLogger.debugIfLoggable(LOG_TAG, "onKeyUp");
        boolean result = super.onKeyUp(keyCode, event);

        return result;
    }

    @Override
    protected void onPause() {
        AppLogger.debugIfLoggable(LOG_TAG, "onPause");
        super.onPause();

        // The shutter image and flag are reset so a press held while leaving does not stay latched
        // after resume.
        if (shutterPressed) {
            stopShutter();
        }

        // Voice input and the spinner are torn down on every pause, and onResume reconnects with a
        // new listener registration.
        disconnectBle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 16 is the only one handled; a grant restarts the voice flow, and a denial
        // shows a notice whose OK does nothing.
        switch (requestCode) {
            case 16:
                // An empty grantResults array, as after a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoiceRecognition();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.copy_permission_confirm);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.common_ok, (dialog, id) -> dismissPermissionDialog(dialog, id));
                    builder.show();
                }
                return;
        }

    }

    @Override
    protected void onResume() {
        AppLogger.debugIfLoggable(LOG_TAG, "onResume");
        // The parent's last event is cleared before super.onResume runs.
        lastEvent = null;
        super.onResume();

        // Runs before the connect, so on first use the warning appears above the spinner.
        showSleepWarning();

        elapsedTime = 0;

        // The app-wide movie flag picks the layout and is written back, so the layout and the flag
        // agree before updateModeViews reads them.
        if (getApp().isMovieMode()) {
            showMovieLayout();
            getApp().setMovieModeState(true);
        } else {
            showPhotoLayout();
            getApp().setMovieModeState(false);
        }
        updateModeViews();

        // The sound is loaded on every resume while sound is enabled, and soundId is replaced by
        // the new load.
        if (soundEnabled) {
            soundId = soundPool.load(getApplicationContext(), R.raw.shut_01, 0);
        }
        bleConnection = getApp().getBleConnectManager();

        // The controller is fetched before connect, so the worker threads in requestHttpToCamera
        // use whatever instance the manager holds right now.
        cameraClient = bleConnection.getBleController();

        // Progress Spinner ダイアログを表示
        showProgressDialog();

        SettingsStore settingsStore = getApp().getSettings();
        String bleName = settingsStore.getString("str.bleName");
        String blePass = settingsStore.getString("str.blePass");
        // The stored BLE name and pass are passed as read; the listener above gets the outcome and
        // closes the spinner shown just before.
        bleConnection.connect(bleName, blePass, 8, bleConnectionListener);

    }

    @Override
    protected void onStop() {
        AppLogger.debugIfLoggable(LOG_TAG, "onStop");
        super.onStop();

        // When closing is set, an error or cancel path is already finishing the activity, so the
        // disconnect is skipped.
        if (closing) {
            return;
        }

        // The BLE link is closed only when no app session is active, so an active session keeps
        // the connection through the stop.
        if (!getApp().getSession().isActive()) {
            bleConnection.disconnect();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        AppLogger.debugIfLoggable(LOG_TAG, "onUserLeaveHint");
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppLogger.debugIfLoggable(LOG_TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        // Focus changes reassert the pressed look of the current mode's button; the other button's
        // state is not touched here.
        if (getApp().isMovieMode()) {
            movieModeButton.setPressed(true);
        } else {
            photoModeButton.setPressed(true);
        }
    }

    @Override
    protected boolean isValidRequest(String fullRequest) {
        AppLogger.debugIfLoggable(LOG_TAG, "isValidRequest");
        boolean result = super.isValidRequest(fullRequest);
        if (result) {
            return true;
        }
        // The shutter string and the connect string are raw BLE commands that the parent's check
        // does not accept, so they are allowed here explicitly.
        if ("4,1,16,1".equals(fullRequest) || "29,1,1,1".equals(fullRequest)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPushEventExecution(byte id, byte[] data) {
        // BLE push events are logged and otherwise ignored by this activity.
        AppLogger.debugIfLoggable(LOG_TAG, "pushEventExecution");
    }

    @Override
    public synchronized void receivePushEvent(byte[] event) {
        // Synchronized like the parent signature, but here it only logs.
        AppLogger.debugIfLoggable(LOG_TAG, "receivePushEvent");
    }

    @Override
    protected void requestHttpToCamera(final String httpRequest) {
        AppLogger.debugIfLoggable(LOG_TAG, "requestHttpToCamera request: " + httpRequest);

        // HTTP shutter URLs become "a,b,oid,value" strings; anything else passes through unchanged
        // and is then skipped by the length check.
        String bleRequest = translateHttpToBleCommand(httpRequest);
        AppLogger.debugIfLoggable(LOG_TAG, "requestHttpToCamera BLEコマンド: " + bleRequest);

        // Only four-part strings are sent. The cammode URL has no commas, splits into a single
        // part, and so is simply removed from the queue.
        final String[] parts = bleRequest.split(",");

        // （HTTPリクエストの）コマンドを保存する
        currentRequest = httpRequest;

        // Each call gets its own single-thread executor; shutdown lets the submitted task finish
        // and stops new ones, so the thread ends after this request.
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(new Runnable() {
            @Override
            public void run() {
                // Parts three and four are parsed as the object id and the value; a non-numeric
                // part would throw on the worker thread.
                if (parts.length == 4) {
                    int oid = Integer.parseInt(parts[2]);
                    int onOff = Integer.parseInt(parts[3]);
                    // The result starts at -1, so an unsupported oid counts as a failure and goes
                    // through the retry path too.
                    int rst = -1;
                    switch (oid) {
                        case 1: //モード変更
                            rst = cameraClient.sendRemoteModeAndWait(onOff, 2000);
                            break;
                        case 16:
                            rst = cameraClient.sendVideoButtonAndWait(onOff, 2000);
                            break;
                        case 15: //レリーズ
                            rst = cameraClient.sendRelayAndWait(onOff, 2000);
                            break;
                        // 非対応
                        default:
                            AppLogger.debugIfLoggable(LOG_TAG, "requestHttpToCamera 存在しないコマンド oid=" + oid + " mode=" + onOff);
                            break;
                    }
                    // Any non-zero result is retried by calling this method again, which starts a
                    // new executor. A command is tried at most six times: failures one to five
                    // retry, and the sixth resets the count and moves on.
                    if (rst != 0) {
                        AppLogger.debugIfLoggable(LOG_TAG, "requestHttpToCamera コマンド送信失敗 oid=" + oid + " mode=" + onOff);
                        retryCount++;
                        // After a success or a give-up, the queue advances, so one failing command
                        // cannot hold up the rest forever.
                        if (5 >= retryCount) {
                            // 再試行
                            requestHttpToCamera(httpRequest);
                            return;
                        }
                    }
                    // Reset for both a success and a give-up.
                    retryCount = 0;
                }
                // The head of the queue is taken to be the request just sent; it is removed before
                // the next head is executed.
                if (requestQueue.size() > 0) {
                    requestQueue.remove(0);
                }
                // Chaining here sends queued requests strictly one after another, each from the
                // previous one's worker thread.
                if (requestQueue.size() > 0) {
                    String request = requestQueue.get(0);
                    executeRequest(request);
                }
            }
        });
        // Called right after execute, so the task already submitted still runs.
        es.shutdown();
    }

    @Override
    protected void requestToQueue(String request) {
        AppLogger.debugIfLoggable(LOG_TAG, "requestToQueue request: " + request);
        super.requestToQueue(request);
    }

    // 音声認識の設定
    private void startVoiceRecognition() {
        // The voice flow always starts with the flag false, so the notification policy prompt may
        // appear.
        requestVoicePermission(false);
    }

    private void requestVoicePermission(boolean hasPermission) {
        // Without microphone permission the helper's permission dialog is shown and the flow
        // stops; onRequestPermissionsResult resumes it.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            VoiceInputController.showPermissionDialog(this);
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Whether policy access is granted is passed to startListening and also picks the message
        // of the recognition dialog.
        boolean isPolicyAccessRequested = manager.isNotificationPolicyAccessGranted();
        // The policy prompt appears only when access is missing and this is not a re-entry. Both
        // of its buttons end in a call with true, so it is shown at most once per start.
        if (!hasPermission && !isPolicyAccessRequested) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.voice_recording_notification_policy_access_title);
            builder.setMessage(R.string.voice_recording_notification_policy_access_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.voice_recording_notification_policy_access_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    // The launcher result goes to onNotificationPolicyResult whether or not access
                    // was granted.
                    notificationPolicyLauncher.launch(intent);
                }
            });
            builder.setNeutralButton(R.string.voice_recording_notification_policy_access_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining continues the flow without policy access, so listening starts with
                    // the flag false.
                    requestVoicePermission(true);
                }
            });
            builder.create().show();
            return;
        }
        // If the device check fails, the user must acknowledge a warning before listening starts;
        // otherwise listening starts at once.
        if (!DeviceHelper.isSpeechRecognitionAvailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.voice_recording_warning);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.common_ok, (dialog, id)->confirmRecordingSetting(isPolicyAccessRequested, dialog, id));
            builder.show();
        }
        else {
            // Listening starts in continuous mode, and the dialog telling the user that recording
            // has begun is shown.
            speechHelper.startListening(VoiceInputController.ListenMode.Consecutively, isPolicyAccessRequested);
            showRecognitionDialog(isPolicyAccessRequested);
        }

    }

    // 音声認識
    private  void showRecognitionDialog(boolean removedSound) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The flag picks between the two started-message strings.
        if (removedSound) {
            builder.setMessage(getResources().getString(R.string.voice_recording_started_without_shu));
        }
        else {
            builder.setMessage(getResources().getString(R.string.voice_recording_started));
        }
        builder.setCancelable(true);
        recognitionDialog = builder.show();
        // Touching the message text closes the dialog early.
        recognitionDialog.findViewById(android.R.id.message).setOnTouchListener((view, motionEvent) -> onRecognitionMessageTouch(view, motionEvent));
        // A one-shot timer closes the dialog after 5000 ms and then cancels itself, ending its
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dismissRecognitionDialog();
                timer.cancel();
            }
        }, 5000);
    }

    private void updateModeViews() {
        // With voice active, the current mode's hint icon is shown along with the phrases from
        // voiceCommands: "change_to_movie" and "shutter_photo" in movie mode, and
        // "change_to_photo" and "shutter_movie" in photo mode.
        if (voiceActive) {
            if (getApp().isMovieMode()) {
                movieHint.setVisibility(View.VISIBLE);
                photoHint.setVisibility(View.INVISIBLE);
                changeModeLabel.setText((CharSequence) voiceCommands.get("change_to_movie")); //文字列設定
                shutterLabel.setText((CharSequence) voiceCommands.get("shutter_photo")); //文字列設定
            } else {
                movieHint.setVisibility(View.INVISIBLE);
                photoHint.setVisibility(View.VISIBLE);
                changeModeLabel.setText((CharSequence) voiceCommands.get("change_to_photo")); //文字列設定
                shutterLabel.setText((CharSequence) voiceCommands.get("shutter_movie")); //文字列設定
            }
            changeModeLabel.setVisibility(View.VISIBLE);
            voiceIcon.setVisibility(View.VISIBLE);
            shutterLabel.setVisibility(View.VISIBLE);
        } else {
            // With voice inactive, all five hint views are hidden, whatever the mode.
            photoHint.setVisibility(View.INVISIBLE);
            movieHint.setVisibility(View.INVISIBLE);
            changeModeLabel.setVisibility(View.INVISIBLE);
            voiceIcon.setVisibility(View.INVISIBLE);
            shutterLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Photo layout shows the round shutter and hides the movie controls, frame and indicator, and
     * marks only the photo button as pressed.
     */
    private void showPhotoLayout() {
        controlPanel.setVisibility(View.VISIBLE);
        shutterButton.setVisibility(View.VISIBLE);
        modeControls.setVisibility(View.INVISIBLE);
        movieIndicator.setVisibility(View.GONE);

        movieFrame.setVisibility(View.INVISIBLE);

        movieModeButton.setPressed(false);
        photoModeButton.setPressed(true);
    }

    /**
     * Movie layout removes the shutter button with GONE, so it no longer takes space, and shows
     * the movie controls, frame and indicator.
     */
    private void showMovieLayout() {
        controlPanel.setVisibility(View.VISIBLE);
        modeControls.setVisibility(View.VISIBLE);
        movieIndicator.setVisibility(View.VISIBLE);

        movieFrame.setVisibility(View.VISIBLE);

        shutterButton.setVisibility(View.GONE);

        movieModeButton.setPressed(true);
        photoModeButton.setPressed(false);
    }

    /**
     * Only the parent's currentRequest is overwritten, with the cammode shutter URL; nothing is
     * queued or sent.
     */
    private void resetCameraMode() {
        currentRequest = "http://192.168.0.10/switch_cammode.cgi?mode=shutter";
    }

    private void dismissRecognitionDialog() {
        // Checking and clearing happen under the lock, so the timer thread and the UI thread
        // cannot both dismiss the same dialog.
        synchronized (dialogLock) {
            if (recognitionDialog != null) {
                recognitionDialog.dismiss();
                recognitionDialog = null;
            }
        }
    }

    protected void showProgressDialog() {
        // A new spinner is made when no ProgressDialogFragment has the tag or when the field was
        // cleared, so a dismiss followed by a resume always shows a fresh one.
        if (!(getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) instanceof ProgressDialogFragment)
                || progressDialog == null) {
            progressDialog = ProgressDialogFragment.createSpinner(
                    getResources().getString(R.string.progress_message_control),
                    true,
                    true,
                    progressListener);
            progressDialog.show(getSupportFragmentManager(),FRAGMENT_TAG);
        }
    }

    protected void dismissProgressDialog() {
        // Clearing the field after dismiss makes repeated calls from the connect listener and
        // onPause do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
