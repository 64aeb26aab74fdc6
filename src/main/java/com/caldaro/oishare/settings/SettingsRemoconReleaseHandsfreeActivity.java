/*
 * Lets the user choose the four spoken phrases for hands-free remote release (take a photo, switch
 * to movie, take a movie, switch to photo) and stores them as one map in the settings store.
 * onCreate fills savedKeys from the store over built-in defaults, shows each phrase, and wires
 * each row's button to a dialog that offers listening again, closing, or restoring the default.
 * Listening goes through VoiceInputController, whose callbacks in recognitionListener update the
 * row, run a five-second timeout, and on stop ask the user to confirm the phrase or overwrite it.
 * activeTarget names the row being recorded and is shared by the click handlers, the permission
 * flow and every callback; pendingTarget carries it across the trip to the system
 * notification-policy screen.
 */
package com.caldaro.oishare.settings;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import app.util.VoiceInputController;

import camera.movie.DebugLog;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsRemoconReleaseHandsfreeActivity extends BaseFragmentActivity {

    /**
     * Maps each setting key to its current phrase and mirrors what is stored; every commit saves
     * the whole map, and rows are restored from it when listening is abandoned.
     */
    private final HashMap savedKeys;
    /**
     * Row currently being recorded, or null when idle; the listener callbacks do nothing while it
     * is null.
     */
    private ShutterTarget activeTarget;
    /**
     * Holds activeTarget while the notification-policy settings screen is open, so
     * onPermissionResult can restore it on return.
     */
    private ShutterTarget pendingTarget;
    /**
     * The one dialog shown through showDialog, so a new one can replace it and onDestroy can
     * dismiss it.
     */
    private AlertDialog currentDialog;
    private VoiceInputController voiceInputController;
    private final ActivityResultLauncher permissionLauncher;
    private final VoiceInputController.VoiceListener recognitionListener;
    private static final String TAG = SettingsRemoconReleaseHandsfreeActivity.class.getSimpleName();

    public SettingsRemoconReleaseHandsfreeActivity() {
        super();
        this.savedKeys = new HashMap();
        this.activeTarget = null;
        this.pendingTarget = null;
        this.currentDialog = null;
        this.voiceInputController = null;

                // Created in the constructor because it is a final field and is handed to
                // VoiceInputController in onCreate; timer and recognizedText live only inside this
                // listener.
                this.recognitionListener = new VoiceInputController.VoiceListener() {
               private Timer timer = null;
               private String recognizedText = null;

               // An absent or empty list yields an empty string, which onStopped still treats as a
               // result because it is non-null.
               private String firstResult(List results) {
                   return results != null && !results.isEmpty() ? (String)results.get(0) : "";
               }

               // Confirming writes the phrase to the row, to savedKeys and to the store in that
               // order, so the persisted map always includes the new phrase.
               private void commitResult(ShutterTarget target, String text, DialogInterface dialog, int w) {
                   target.text.setText(text);
                   savedKeys.put(target.key, text);
                   saveSettings(savedKeys);
               }

               private void restoreSavedText(ShutterTarget target, DialogInterface dialog, int w) {
                   target.text.setText((CharSequence)savedKeys.get(target.key));
               }

               private void listenAgainNeutral(ShutterTarget target, DialogInterface dialog, int w) {
                   activeTarget = target;
                   listenIfPermitted(true);
               }

               // Both listen-again buttons reassign the captured row before listening, because
               // onStopped has already cleared activeTarget; passing true skips the do-not-disturb
               // prompt.
               private void listenAgainPositive(ShutterTarget target, DialogInterface dialog, int w) {
                   activeTarget = target;
                   listenIfPermitted(true);
               }

               private void restoreSavedTextAfterTimeout(ShutterTarget target, DialogInterface dialog, int w) {
                   target.text.setText((CharSequence)savedKeys.get(target.key));
               }

               // The row is captured before the dialog because the buttons run later, after
               // activeTarget may have changed; the recognizer is paused while the dialog waits.
               private void showTimeoutDialog() {
                   final ShutterTarget target = activeTarget;
                   setRecognizerPaused(true);
                   AlertDialog.Builder builder = new AlertDialog.Builder(SettingsRemoconReleaseHandsfreeActivity.this);
                   builder.setTitle(R.string.slide_show_title_abort_dialog);
                   builder.setMessage(R.string.remote_voice_dialog_message_no_handsfree);
                   builder.setCancelable(false);
                   builder.setPositiveButton(R.string.settings_remote_waveto_dialog_listen_again, (dialog, which) -> listenAgainPositive(target, dialog, which));
                   builder.setNegativeButton(R.string.common_close, (dialog, which) -> restoreSavedTextAfterTimeout(target, dialog, which));
                   showDialog(builder.create());
               }

               // The Timer fires on its own background thread, so the dialog is posted to the UI
               // thread.
               private void onTimeout() {
                   runOnUiThread(() -> showTimeoutDialog());
               }

               private void cancelTimer() {
                   if (timer == null) {
                       return;
                   }
                   timer.cancel();
                   timer = null;
               }

               // Runs when recognition ends: resets the row's icon, clears the active row and the
               // timer, then, only if onResults stored text, shows either the overwrite dialog for
               // a conflicting phrase or a confirm dialog with decide, close and listen-again
               // buttons.
               @Override
               public void onStopped() {
                   if (activeTarget == null) {
                       return;
                   }
                   final ShutterTarget target = activeTarget;
                   activeTarget.button.setImageResource(R.drawable.btn_voice_recog_waveto);
                   activeTarget = null;
                   cancelTimer();
                   String text = recognizedText;
                   if (text != null) {
                       // For example, recording the same phrase for change_to_movie that
                       // shutter_photo already uses is a conflict, so the overwrite dialog opens
                       // instead of the confirm dialog.
                       if (isConflicting(target.key, text)) {
                           recognizedText = null;
                           showOverwriteDialog(target.text, target.button, target.key, text);
                           return;
                       }
                       AlertDialog.Builder builder = new AlertDialog.Builder(SettingsRemoconReleaseHandsfreeActivity.this);
                       builder.setMessage(String.format(Locale.getDefault(), getResources().getString(R.string.remote_voice_result_confirm), text));
                       builder.setCancelable(false);
                       builder.setPositiveButton(R.string.common_decide, (dialog, w) -> commitResult(target, text, dialog, w));
                       builder.setNegativeButton(R.string.common_close, (dialog, w) -> restoreSavedText(target, dialog, w));
                       builder.setNeutralButton(R.string.remote_voice_listen_again, (dialog, w) -> listenAgainNeutral(target, dialog, w));
                       showDialog(builder.create());
                       // Cleared in both branches so a later stop without new results does not
                       // reuse this text; the button lambdas keep their own copy in the local
                       // variable.
                       recognizedText = null;
                       return;
                   }
               }

               // Resets only the icon and state; unlike onError it leaves the row's text as it is.
               @Override
               public void onUnavailable() {
                   if (activeTarget == null) {
                       return;
                   }
                   activeTarget.button.setImageResource(R.drawable.btn_voice_recog_waveto);
                   activeTarget = null;
                   cancelTimer();
               }

               // The messaging text set here is what onSettingClicked checks to recognise a row
               // that is currently listening.
               @Override
               public void onReady() {
                   if (activeTarget == null) {
                       return;
                   }
                   activeTarget.text.setText(R.string.remote_voice_messaging);
                   activeTarget.button.setImageResource(R.drawable.btn_voice_recog_stop_waveto);
                   // Keeps one timer per session; a repeated onReady does not restart the
                   // countdown.
                   if (timer != null) {
                       return;
                   }
                   // Show the timeout dialog if no speech arrives within five seconds.
                   timer = new Timer();
                   timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTimeout();
                        }
                   }, 5000L);
               }

               @Override
               public void onBeginningOfSpeech() {
               }

               // Puts back the saved phrase and the idle icon, then ends the session.
               @Override
               public void onError(int errorCode) {
                   if (activeTarget == null) {
                       return;
                   }
                   activeTarget.text.setText((CharSequence)savedKeys.get(activeTarget.key));
                   activeTarget.button.setImageResource(R.drawable.btn_voice_recog_waveto);
                   activeTarget = null;
                   cancelTimer();
               }

               // Any partial result counts as speech, so the pending timeout is cancelled and the
               // timeout dialog is not shown.
               @Override
               public void onPartialResults(Bundle partialResults) {
                   if (timer == null) {
                       return;
                   }
                   cancelTimer();
               }

               // Only stores the text; the dialogs are shown later from onStopped.
               @Override
               public void onResults(Bundle results) {
                   if (activeTarget == null) {
                       return;
                   }
                   recognizedText = firstResult(results.getStringArrayList("results_recognition"));
               }
           };

                // Registered in the constructor because androidx requires activity-result
                // registration before the activity starts; every result is routed to
                // onPermissionResult whatever its result code.
                this.permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPermissionResult(result));
       }

    private View.OnClickListener createClickListener(final String key, final TextView text) {
        return v -> onSettingClicked(text, key, v);
    }

    /**
     * Public and static so any BaseFragmentActivity can read the current phrases; the defaults map
     * is handed to the store's loadMap under the same key that saveSettings writes, and
     * shutter_photo and shutter_movie share one default string.
     */
    public static HashMap buildDefaultKeys(BaseFragmentActivity activity) {
        SettingsStore store = activity.getOiShareApplication().getSettingsStore();
        HashMap keys = new HashMap();
        keys.put("shutter_photo", activity.getString(R.string.remote_voice_shutter));
        keys.put("change_to_movie", activity.getString(R.string.remote_voice_msg_change_to_movie));
        keys.put("shutter_movie", activity.getString(R.string.remote_voice_shutter));
        keys.put("change_to_photo", activity.getString(R.string.remote_voice_msg_change_to_photo));
        store.loadMap("settings.remoconReleaseHandsfree", keys);
        return keys;
    }

    /**
     * Pairs each key with the other key whose phrase it must differ from: change_to_movie with
     * shutter_photo, and change_to_photo with shutter_movie. An unknown key is logged and reported
     * as no conflict. requireNonNull throws if the partner key is absent from savedKeys, which
     * onCreate fills with all four.
     */
    private boolean isConflicting(String key, String text) {
        String partnerText;
        switch (key) {
            case "change_to_movie" ->
                partnerText = (String) savedKeys.get("shutter_photo");
            case "change_to_photo" ->
                partnerText = (String) savedKeys.get("shutter_movie");
            case "shutter_movie" ->
                partnerText = (String) savedKeys.get("change_to_photo");
            case "shutter_photo" ->
                partnerText = (String) savedKeys.get("change_to_movie");
            default -> {
                DebugLog.error(TAG, "Illegal Word Type.");
                return false;
            }
        }
        return Utilities.equalsIgnoreSpaces(Objects.requireNonNull(partnerText), text);
    }

    /**
     * The clicked view is cast to ImageButton, so each row's button in the layout must be one.
     */
    private void selectTargetAndListen(String key, TextView text, View view, DialogInterface dialog, int w) {
        activeTarget = new ShutterTarget(key, text, (ImageButton) view);
        startListening();
    }

    private static void ignoreClick(DialogInterface dialog, int w) {
    }

    /**
     * Resolves the built-in phrase for the key, and saves it only when it does not equal the
     * partner phrase; otherwise the overwrite dialog opens. An unmatched key is only logged.
     */
    private void applyDefaultKey(String key, TextView text, View view, DialogInterface dialog, int w) {
        String value = "";
        switch (key) {
            case "change_to_movie" :
                value = getResources().getString(R.string.remote_voice_msg_change_to_movie);
                break;
            case "change_to_photo" :
                value = getResources().getString(R.string.remote_voice_msg_change_to_photo);
                break;
            case "shutter_photo" :
            case "shutter_movie" :
                value = getResources().getString(R.string.remote_voice_shutter);
                break;
            default :
                AppLogger.error(TAG, "想定外のTargetKey:" + key);
                break;
        }
        if (isConflicting(key, value)) {
            showOverwriteDialog(text, (ImageButton) view, key, value);
            return;
        }
        savedKeys.put(key, value);
        saveSettings(savedKeys);
        text.setText(value);
    }

    /**
     * While a row is listening, a click counts only if it comes from that same row and the row
     * still shows the messaging text; it then pauses the recognizer and restores the saved phrase.
     * When idle, every click opens the listen / close / default dialog.
     */
    private void onSettingClicked(TextView text, String key, View view) {
        ShutterTarget target = activeTarget;
        if (target != null) {
            if (!target.text.getText().toString().equals(getString(R.string.remote_voice_messaging))
                    || target.text != text) {
                return;
            }
            setRecognizerPaused(true);
            target.text.setText((CharSequence) savedKeys.get(key));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.remote_voice_title_remocon);
            builder.setMessage(R.string.remote_voice_dialog_message_no_handsfree);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.settings_remote_waveto_dialog_listen_again, (dialog, w) -> selectTargetAndListen(key, text, view, dialog, w));
            builder.setNegativeButton(R.string.common_close, (dialog, w) -> ignoreClick(dialog, w));
            builder.setNeutralButton(R.string.common_default, (dialog, w) -> applyDefaultKey(key, text, view, dialog, w));
            showDialog(builder.create());
            return;
        }
    }

    /**
     * Restores the row saved before the settings screen opened and listens with true, so listening
     * starts even if access was not granted.
     */
    private void onPermissionResult(ActivityResult result) {
                activeTarget = pendingTarget;
                pendingTarget = null;
                listenIfPermitted(true);
    }

    private static void dismissPermissionDialog(DialogInterface dialog, int w) {
    }

    /**
     * Sets the row directly and listens with true, skipping the do-not-disturb prompt because
     * onStopped has already cleared activeTarget.
     */
    private void assignPendingTarget(String key, TextView text, ImageButton button, DialogInterface dialog, int w) {
        activeTarget = new ShutterTarget(key, text, button);
        listenIfPermitted(true);
    }

    private void restoreText(TextView text, String key, DialogInterface dialog, int w) {
        text.setText((CharSequence) savedKeys.get(key));
    }

    private void saveSettings(Map values) {
        getOiShareApplication().getSettingsStore().saveMap("settings.remoconReleaseHandsfree", values);
    }

    /**
     * Dismisses the previous tracked dialog only if it is still showing, then tracks the new one,
     * so at most one dialog from this method is visible at a time.
     */
    private void showDialog(AlertDialog dialog) {
        Dialog d = currentDialog;
        if (d != null && d.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = dialog;
        dialog.show();
    }

    /**
     * The title is formatted with the phrase that caused the conflict; listening again re-records
     * the same row and closing restores its saved phrase.
     */
    private void showOverwriteDialog(TextView text, ImageButton button, String key, String fallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.remote_voice_overwrite, fallback));
        builder.setMessage(R.string.remote_voice_dialog_message_no_handsfree);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.settings_remote_waveto_dialog_listen_again, (dialog, w) -> assignPendingTarget(key, text, button, dialog, w));
        builder.setNegativeButton(R.string.common_close, (dialog, w) -> restoreText(text, key, dialog, w));
        showDialog(builder.create());
    }

    private void startListening() {
        listenIfPermitted(false);
    }

    /**
     * Despite its name, the flag means "skip the do-not-disturb prompt": with RECORD_AUDIO missing
     * it only shows the permission dialog; with the flag or notification-policy access it starts
     * one-shot listening, passing whether access is held; otherwise it asks the user to grant
     * access.
     */
    private void listenIfPermitted(boolean granted) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            VoiceInputController.showPermissionDialog(this);
            return;
        }
        boolean dndGranted = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
        if (granted || dndGranted) {
            voiceInputController.startListening(VoiceInputController.ListenMode.OneShot, dndGranted);
            return;
        }
        // This dialog is shown directly rather than through showDialog, so currentDialog does not
        // track it and onDestroy does not dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.do_not_disturb_mode_title);
        builder.setMessage(R.string.do_not_disturb_mode_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                // Saved before launching because the result callback is the only place that brings
                // this row back.
                pendingTarget = activeTarget;
                permissionLauncher.launch(intent);
            }
        });
        builder.setNeutralButton(R.string.common_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing without granting access still starts listening, now with the prompt
                // skipped.
                listenIfPermitted(true);
            }
        });
        builder.create().show();
    }

    /**
     * Tolerates a null controller, since clicks and dialogs may reach here before onCreate has
     * built it.
     */
    private void setRecognizerPaused(boolean stop) {
        VoiceInputController controller = voiceInputController;
        if (controller == null) {
            return;
        }
                controller.stopListening(stop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_remocon_waveto);
        ActionBar bar = getActionBar();
        bar.setTitle(R.string.menu_settings_remocon_release);
        bar.setDisplayHomeAsUpEnabled(true);
        // Filled before the text views are set, so each row shows the stored or default phrase
        // from the start.
        savedKeys.putAll(buildDefaultKeys(this));
        TextView shutterPhoto = findViewById(R.id.remote_shutter_photo);
        TextView changeMovie = findViewById(R.id.remote_change_movie);
        TextView shutterMovie = findViewById(R.id.remote_shutter_movie);
        TextView changePhoto = findViewById(R.id.remote_change_photo);
        shutterPhoto.setText((CharSequence) savedKeys.get("shutter_photo"));
        changeMovie.setText((CharSequence) savedKeys.get("change_to_movie"));
        shutterMovie.setText((CharSequence) savedKeys.get("shutter_movie"));
        changePhoto.setText((CharSequence) savedKeys.get("change_to_photo"));
        findViewById(R.id.remote_btn_shutter_photo).setOnClickListener(createClickListener("shutter_photo", shutterPhoto));
        findViewById(R.id.remote_btn_change_movie).setOnClickListener(createClickListener("change_to_movie", changeMovie));
        findViewById(R.id.remote_btn_shutter_movie).setOnClickListener(createClickListener("shutter_movie", shutterMovie));
        findViewById(R.id.remote_btn_change_photo).setOnClickListener(createClickListener("change_to_photo", changePhoto));
        // Created last, after all rows and listeners exist, because its callbacks read
        // activeTarget and the row views.
        voiceInputController = new VoiceInputController(getApplicationContext(), getPackageName(), recognitionListener);
    }

    /**
     * Dismisses a tracked dialog that is still showing before the activity is torn down; untracked
     * dialogs are left alone.
     */
    @Override
    protected void onDestroy() {
        Dialog d = currentDialog;
        if (d != null) {
            if (d.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconReleaseHandsfreeActivity.onOptionsItemSelected itemId: " + id);
        }
        // The up button closes this screen and returns false instead of passing the item on.
        if (id == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If a row is mid-recording, the recognizer is paused and its saved phrase put back;
     * stopListening is then called with false on every pause, after the true call when a row was
     * active.
     */
    @Override
    protected void onPause() {
        ShutterTarget t = activeTarget;
        if (t != null) {
            setRecognizerPaused(true);
            t.text.setText((CharSequence) savedKeys.get(t.key));
        }
        setRecognizerPaused(false);
        super.onPause();
    }

    /**
     * Only request code 16 is handled; other codes are ignored after the superclass call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 16) {
            return;
        }
        // A grant restarts listening through startListening, so the do-not-disturb prompt may
        // still appear.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startListening();
            return;
        }
        // On denial the row is dropped and an explanatory dialog is shown directly, outside
        // showDialog.
        activeTarget = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.capture_voice_commands_failed) + "\n- " + getString(R.string.remote_voice_info_setting_permission));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.item_ok, (dialog, w) -> dismissPermissionDialog(dialog, w));
        builder.show();
    }

    /**
     * Groups the key, phrase view and button of one row so every callback can update the right row
     * without looking up views.
     */
    private static class ShutterTarget {
        public final String key;
        public final TextView text;
        public final ImageButton button;

        public ShutterTarget(String key, TextView text, ImageButton button) {
            this.key = key;
            this.text = text;
            this.button = button;
        }
    }
}
