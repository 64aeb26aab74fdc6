/*
 * Shows the Wi-Fi and BLE details parsed from the "qrCode" intent extra and, when the pairing
 * button is pressed, connects to the camera either over BLE first and then Wi-Fi, or over Wi-Fi
 * directly. On the BLE path, checkBluetoothAndConnect probes the BLE state and permission and
 * starts startBleConnect after one second. Its listener then shows a waiting message that calls
 * connectCameraWifi three seconds later. WifiConnector reports back through connectListener, which
 * either opens ConnectCompleteActivity or shows a dialog that resets the status panel. The flags
 * pendingTransition, pendingRetry, connectWifiPending and resolutionPending tell onPause, onResume
 * and onStop whether the activity is leaving for another screen and should resume its flow, or
 * should go home. Every reset goes through setStatusText(null), which also cancels everything
 * queued on timeoutHandler.
 */
package com.caldaro.oishare.device;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.ble.control.BleController;
import app.camera.store.CameraDbAdapter;
import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiConnector;
import app.wifi.WifiSwitcher;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser;
import com.caldaro.oishare.R;
import com.caldaro.oishare.service.DeviceLogServiceConnector;
import com.caldaro.oishare.settings.camera.CameraInfoListActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every UI step runs on the main thread except the blocking connectForResult call. All timers are
 * queued on the single timeoutHandler, so clearing that handler cancels the whole pending flow at
 * once.
 */
public class DeviceWifiActivity extends BaseFragmentActivity {
    private static final String TAG = "DeviceWifiActivity";
    private MenuItem menuItem = null;
    /**
     * Raw QR text. It is set only when parsing succeeds and is cleared by resetConnection.
     */
    private String qrCodeText = null;
    /**
     * Parsed QR data. It stays null when the extra is missing or cannot be parsed, and in that
     * case updateCameraInfo hides the pairing button, so the connect paths that dereference this
     * field cannot be started.
     */
    private QrCodeParser.QrInfo qrInfo = null;
    /**
     * Value from BleController.initialize, read once in onCreate and never refreshed. The value
     * 129 routes pairing to the Wi-Fi-only path and changes the BLE captions.
     */
    private int bleStatus = -1;
    /**
     * True while the location-settings resolution (request code 5) is on screen. It keeps onPause
     * and onStop from sending the activity home; onActivityResult clears it.
     */
    private boolean resolutionPending = false;
    /**
     * Created in onCreate on the main thread, so its messages and posted runnables run there. A
     * message with what 1 resets the connection; the delayed BLE start, the Wi-Fi join and the
     * Wi-Fi polling are also posted here.
     */
    private ActivityHandler timeoutHandler = null;
    /**
     * Last dialog that onPause may dismiss and that requestLocationSettings checks before showing
     * its own. Several dialogs in this class are not stored here.
     */
    private AlertDialog currentDialog = null;
    /**
     * Guard against starting a second BLE connect. It is set in startBleConnect and cleared by the
     * BLE listener and by back or home while the status panel is shown.
     */
    private boolean connecting = false;
    private boolean searching = true;
    private boolean resumed = false;
    private ImageView progressImage = null;
    /**
     * Set when the user leaves for Wi-Fi settings from the SSID dialog. On return, onResume clears
     * it and calls connectCameraWifi again.
     */
    private boolean pendingRetry = false;
    /**
     * Assigned only in onResume's default branch. startBleConnect, prepareAndConnect and onPause
     * use it without a null check.
     */
    private BleConnectManager bleConnectManager = null;
    /**
     * Created lazily by connectCameraWifi or checkWifiConnection and torn down by onReady, which
     * sets it back to null.
     */
    private WifiConnector wifiConnector;
    /**
     * Set by connectLegacyWifi before Wi-Fi settings open. While it is true, onPause keeps all
     * state, and the next onResume starts checkWifiConnection polling.
     */
    private boolean connectWifiPending = false;
    /**
     * Number of failed polls in checkWifiConnection. It is reset to 0 only before the legacy
     * choice dialog is shown.
     */
    private int wifiCheckCount = 0;
    /**
     * One launcher serves every request code passed to getLauncher. Its results arrive in
     * onWifiResult.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onWifiResult
    );
    /**
     * Maps BLE connect result codes to UI steps. Codes 0 and 1 continue to the Wi-Fi join; 2, 4,
     * 34 and 35 show the failure dialog; 17 asks for location settings; 33 shows the BLE error.
     * Any other code only clears connecting and leaves the icon and buttons as they are.
     */
    private BleConnectManager.ConnectListener bleConnectListener = new BleConnectManager.ConnectListener() {
        @Override
        public void onBleConnectResult(int result) {
            AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleConnectListener.onResult result=" + result);
            // Cleared before the switch, so a later startBleConnect is allowed whatever the code
            // was.
            connecting = false;
            switch (result) {
                case 0:
                case 1:
                    DeviceWifiActivity.this.stopIconAnimation();
                    // The Wi-Fi join is not started here. showWaitingMessage schedules
                    // connectCameraWifi three seconds later.
                    showWaitingMessage();
                    break;
                case 2:
                case 4:
                    DeviceWifiActivity.this.stopIconAnimation();
                    setButtonsEnabled(true);
                    showConnectFailedDialog();
                    break;
                case 17:
                    DeviceWifiActivity.this.stopIconAnimation();
                    setButtonsEnabled(true);
                    // Success of the settings check re-enters checkBluetoothAndConnect, which
                    // probes the BLE state again.
                    DeviceWifiActivity.this.requestLocationSettings();
                    break;
                case 33:
                    DeviceWifiActivity.this.stopIconAnimation();
                    setButtonsEnabled(true);
                    DeviceWifiActivity.this.showBleErrorDialog();
                    break;
                case 34:
                case 35:
                    DeviceWifiActivity.this.stopIconAnimation();
                    setButtonsEnabled(true);
                    DeviceWifiActivity.this.showConnectFailedDialog();
                    break;
            }
        }
    };
    /**
     * WifiConnector callbacks. Each one first removes any queued what-1 message, so a pending
     * reset cannot fire after the connector has already answered.
     */
    private WifiConnector.WifiConnectListener connectListener = new WifiConnector.WifiConnectListener() {
        @Override
        public void onConnectionFailed(int errCode) {
            AppLogger.debugIfLoggable(TAG, TAG + ".onConnectionFailed");
            if (DeviceWifiActivity.this.timeoutHandler != null) {
                DeviceWifiActivity.this.timeoutHandler.removeMessages(1);
            }
            // A null text clears all handler work, the keep-screen flag and the animation, and
            // re-enables the buttons. It does not hide the status panel.
            DeviceWifiActivity.this.setStatusText(null);
            // For error code -2 a confirm dialog is shown and its button hides the panel. Every
            // other code goes through resetConnection, which shows the Wi-Fi dialog instead.
            if (-2 == errCode) {
                setKeepScreenOn(false);
                Utilities.showConfirmDialog(DeviceWifiActivity.this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceWifiActivity.this.findViewById(R.id.status).setVisibility(View.GONE);
                    }
                });
            } else {
                DeviceWifiActivity.this.resetConnection();
            }
        }

        @Override
        public void onConnectTimeout() {
            AppLogger.debugIfLoggable(TAG, TAG + ".onConnectTimeout");
            if (DeviceWifiActivity.this.timeoutHandler != null) {
                DeviceWifiActivity.this.timeoutHandler.removeMessages(1);
            }
            DeviceWifiActivity.this.setStatusText(null);
            DeviceWifiActivity.this.resetConnection();
        }

        @Override
        public void onConnectCameraAP() {
            AppLogger.debugIfLoggable(TAG, TAG + ".onConnectCameraAP");
            if (DeviceWifiActivity.this.timeoutHandler != null) {
                DeviceWifiActivity.this.timeoutHandler.removeMessages(1);
            }

            WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
            // The callback is trusted only if the switcher confirms that the device is on the
            // camera AP; otherwise it is handled like a failure.
            if (!wifiSwitcher.isConnectedToCameraAp()) {
                DeviceWifiActivity.this.showWifiDialog();
                DeviceWifiActivity.this.setStatusText(null);
            } else {
                wifiSwitcher.getConnectedNetworkId();
                final String currentSsid = wifiSwitcher.getConnectedSsid();
                if (DeviceWifiActivity.this.qrInfo != null && DeviceWifiActivity.this.qrInfo.ssid != null && currentSsid != null) {
                    // Pairing name and SSID are stored only when qrInfo.ssid equals the joined SSID
                    // exactly, the SSID contains "-P-" and one-time Wi-Fi is off.
                    if (DeviceWifiActivity.this.qrInfo.ssid.equals(currentSsid) && currentSsid.contains("-P-") && !wifiSwitcher.isWifiOnetimeEnabled()) {
                        wifiSwitcher.getConnectedNetworkId();
                        SettingsStore preferences = DeviceWifiActivity.this.getOiShareApplication().getPreferences();
                        // The stored name comes from the switcher, not from the QR data.
                        preferences.putString("str.PairingCameraName", DeviceWifiActivity.this.getOiShareApplication().getWifiSwitcher().getDeviceName());
                        preferences.putString("str.PairingCameraSsid", currentSsid);
                        // BLE values are saved only when qrInfo.bleName is non-empty; saveBleInfo has
                        // its own further checks.
                        if (DeviceWifiActivity.this.qrInfo.bleName != null && !DeviceWifiActivity.this.qrInfo.bleName.isEmpty()) {
                            DeviceWifiActivity.this.saveBleInfo();
                        }
                    }
                }
                // Marks a transition, so the onPause caused by ConnectCompleteActivity does not go
                // home. Its result returns through onWifiResult.
                DeviceWifiActivity.this.pendingTransition = true;
                Intent intent = new Intent(DeviceWifiActivity.this, ConnectCompleteActivity.class);
                // The request code is ignored by getLauncher; this always uses resultLauncher.
                DeviceWifiActivity.this.getLauncher(1).launch(intent);
            }
        }

        @Override
        public void onAccessDeniedAP(String ssid, int code) {
            AppLogger.debugIfLoggable(TAG, TAG + ".onAccessDeniedAP");
            if (DeviceWifiActivity.this.timeoutHandler != null) {
                DeviceWifiActivity.this.timeoutHandler.removeMessages(1);
            }
            // onReady stops and releases the connector before the SSID dialog asks the user to
            // join the network by hand.
            DeviceWifiActivity.this.stopIconAnimation();
            DeviceWifiActivity.this.onReady();
            DeviceWifiActivity.this.showSsidDialog();
        }

        @Override
        public void onChangeWifi(boolean connected) {
            AppLogger.debugIfLoggable(TAG, TAG + ".onChangeWifi");
            if (DeviceWifiActivity.this.timeoutHandler != null) {
                DeviceWifiActivity.this.timeoutHandler.removeMessages(1);
            }
        }
    };

    /**
     * runOnUiThread runs the body at once when already on the main thread and posts it otherwise.
     * This dialog is not kept in currentDialog, so onPause does not dismiss it.
     */
    private void showConnectFailedDialog() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceWifiActivity.this);
                builder.setMessage(DeviceWifiActivity.this.getResources().getString(R.string.ALMSG002_4));
                builder.setPositiveButton(R.string.ALBT002_4, null);
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Utilities.setDefaultDialogFontSize(dialog);
                DeviceWifiActivity.this.setStatusText(null);
                // setStatusText(null) leaves the panel visible, so it is hidden explicitly.
                DeviceWifiActivity.this.findViewById(R.id.status).setVisibility(View.GONE);
            }
        });
    }


    /**
     * The weak reference lets the activity be collected while delayed work is still queued. Once
     * the activity is gone, each message is only logged.
     */
    static class ActivityHandler extends Handler {
        WeakReference activityRef = null;

        ActivityHandler(DeviceWifiActivity deviceWifiActivity) {
            this.activityRef = new WeakReference(deviceWifiActivity);
        }

        @Override
        public void handleMessage(Message message) {
            DeviceWifiActivity deviceWifiActivity = (DeviceWifiActivity) this.activityRef.get();
            if (deviceWifiActivity == null) {
                AppLogger.info(DeviceWifiActivity.TAG, "activity is null");
                return;
            }
            // Only what 1 has a meaning; every other message is ignored.
            if (message.what == 1) {
                deviceWifiActivity.resetConnection();
            }
        }
    }

    /**
     * Result 10 goes to the caller. It is used by the retry button and by back or home while no
     * status panel is shown.
     */
    private void finishWithResult() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "DeviceWifiActivity.showDeviceQR");
        }
        setResult(10);
        finish();
    }

    /**
     * Stored in currentDialog so that onPause can dismiss it. The status reset after show cancels
     * any queued retries and hides the panel.
     */
    private void showWifiDialog() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, TAG + ".showDialogWifi");
        }
        if (isFinishing()) {
            return;
        }
        Resources resources = getResources();
        String message = resources.getString(R.string.ALMSG017_2);
        String buttonText = resources.getString(R.string.ALBT013_2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(buttonText, null);
        AlertDialog dialog = builder.create();
        currentDialog = dialog;
        dialog.show();
        Utilities.setDefaultDialogFontSize(currentDialog);
        setStatusText(null);
        findViewById(R.id.status).setVisibility(View.GONE);
    }

    /**
     * Asks the location settings client whether balanced-power location is available.
     * setAlwaysShow requests the resolution dialog even when the user declined it before.
     */
    private void requestLocationSettings() {
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().setAlwaysShow(true).addLocationRequest(LocationRequest.create().setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)).build();
        Task<LocationSettingsResponse> settingsTask = LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest);
        settingsTask.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // On success the flow continues with the BLE probe.
                DeviceWifiActivity.this.checkBluetoothAndConnect();
            }
        });
        settingsTask.addOnFailureListener(this, new OnFailureListener() {
            public void onFailure(Exception exception) {
                // Only resolvable failures lead to a dialog; other exceptions leave the UI
                // unchanged, with the buttons still in whatever state they had.
                if (exception instanceof ResolvableApiException) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ResolvableApiException resolvableApiException = (ResolvableApiException) exception;
                            try {
                                // Set before the system dialog opens, so the onPause it causes
                                // does not go home. Request code 5 is handled in onActivityResult.
                                DeviceWifiActivity.this.resolutionPending = true;
                                resolvableApiException.startResolutionForResult(DeviceWifiActivity.this, 5);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // If another tracked dialog is already showing, nothing is shown and the
                    // resolution is not offered.
                    if (DeviceWifiActivity.this.currentDialog == null || !DeviceWifiActivity.this.currentDialog.isShowing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceWifiActivity.this);
                        builder.setTitle(null);
                        builder.setMessage(DeviceWifiActivity.this.getResources().getString(R.string.MSG023_1));
                        builder.setCancelable(false);
                        builder.setPositiveButton(DeviceWifiActivity.this.getResources().getString(R.string.DGSTATUS013_1), onClickListener);
                        builder.setNegativeButton(R.string.ALBT027_1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only makes the buttons clickable again; no connection
                                // is attempted.
                                DeviceWifiActivity.this.setButtonsEnabled(true);
                            }
                        });
                        DeviceWifiActivity.this.currentDialog = builder.create();
                        DeviceWifiActivity.this.currentDialog.setCanceledOnTouchOutside(false);
                        DeviceWifiActivity.this.currentDialog.show();
                        Utilities.setDefaultDialogFontSize(DeviceWifiActivity.this.currentDialog);
                    }
                }
            }
        });
    }

    /**
     * Cancels every queued handler task, clears the keep-screen flag, releases the connector,
     * returns result 2 and finishes. It is reached from onPause, onStop and a result of 2 from
     * ConnectCompleteActivity.
     */
    private void goHome() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "DeviceWifiActivity.showHome");
        }
        // timeoutHandler is dereferenced without a check, so this relies on onCreate having run.
        this.timeoutHandler.removeCallbacksAndMessages(null);
        setKeepScreenOn(false);
        onReady();
        setResult(2, new Intent());
        finish();
    }

    /**
     * Shown when ten cameras are already registered and the QR SSID is not among them. The
     * positive button opens the camera list with pendingTransition set, so this activity is not
     * sent home while it is covered.
     */
    private void showCameraListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.MSG051_2));
        builder.setPositiveButton(R.string.DGADDCAMERA002_2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DeviceWifiActivity.this.pendingTransition = true;
                Intent intent = new Intent(DeviceWifiActivity.this, CameraInfoListActivity.class);
                DeviceWifiActivity.this.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.ALBT027_1, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Utilities.setDefaultDialogFontSize(dialog);
    }

    /**
     * Replaces any showing tracked dialog with one that names qrInfo.ssid. Its button sets
     * pendingRetry and pendingTransition and opens Wi-Fi settings; when the user returns, onResume
     * calls connectCameraWifi.
     */
    private void showSsidDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ALBT030_3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DeviceWifiActivity.this.pendingRetry = true;
                DeviceWifiActivity.this.pendingTransition = true;
                Utilities.showWifiSettings(DeviceWifiActivity.this);
            }
        });
        builder.setMessage(getResources().getString(R.string.ALMSG025_3, new Object[]{qrInfo.ssid}));
        builder.setCancelable(false);
        AlertDialog alertDialog = currentDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = builder.create();
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(currentDialog);
            }
        });
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Clears the field when this dialog closes, so later checks of currentDialog see
                // no dialog.
                currentDialog = null;
            }
        });
        currentDialog.show();
    }

    /**
     * A non-null text shows the panel and disables the buttons. A null text resets everything
     * except the panel's visibility. In both cases invalidateOptionsMenu lets onPrepareOptionsMenu
     * hide the cancel item while the panel is shown.
     */
    private void setStatusText(String message) {
        View statusView = findViewById(R.id.status);
        if (message != null) {
            ((TextView) findViewById(R.id.textViewStatus)).setText(message);
            statusView.setVisibility(View.VISIBLE);
            setButtonsEnabled(false);
        } else {
            // Removes every queued callback and message: the delayed BLE start, the three-second
            // Wi-Fi join, Wi-Fi polling and the what-1 reset.
            this.timeoutHandler.removeCallbacksAndMessages(null);
            setKeepScreenOn(false);
            stopIconAnimation();
            setButtonsEnabled(true);
        }
        invalidateOptionsMenu();
    }

    /**
     * Posted through timeoutHandler, so it runs on the main thread after the BLE listener returns.
     */
    private void showBleErrorDialog() {
        this.timeoutHandler.post(new Runnable() {
            public void run() {
                if (DeviceWifiActivity.this.isFinishing()) {
                    return;
                }
                // Resets the status first so that no queued step runs behind the dialog.
                DeviceWifiActivity.this.setStatusText(null);

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceWifiActivity.this);
                builder.setTitle(null);
                builder.setMessage(R.string.MSG029_0);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ALBT002_4, null);

                currentDialog = builder.create();

                currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Utilities.setDefaultDialogFontSize(currentDialog);
                    }
                });

                currentDialog.show();
            }
        });
    }

    /**
     * Starts the direct Wi-Fi join. The connector is built if absent, started with auto retry and
     * hooked to connectListener. The join itself runs on a background thread through
     * connectForResult.
     */
    private void connectCameraWifi() {
        if (wifiConnector == null) {
            wifiConnector = new WifiConnector(getApplicationContext(), getOiShareApplication());
        }
        // false selects the cancel icon rather than the QR-reader animation.
        setIconAnimating(false);
        getOiShareApplication().getPreferences().putBoolean("is.wifiManualConnect", false);
        setStatusText(getOiShareApplication().getResources().getString(R.string.DGSTATUS011_2));
        wifiConnector.setAutoRetry(true);
        wifiConnector.setConnectListener(connectListener);
        wifiConnector.start();

        // The connector is already started above. When the security type of qrInfo.securityType is not
        // allowed, the user is offered the settings-based path and no direct connect is made.
        if (!isWifiSecurityTypeAllowed(qrInfo.securityType)) {
            wifiCheckCount = 0;
            showChoiceDialog(R.string.ALBT010_2, R.string.ALMSG001_2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    connectLegacyWifi();
                }
            });
            return;
        }
        // The task uses the connector captured here, so onReady setting the field to null later
        // does not affect the running join.
        final WifiConnector connector = wifiConnector;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // A starting value of -1 makes a missing connector count as a failure.
                int result = -1;
                if (connector != null) {
                    result = connector.connectForResult(qrInfo);
                }
                // Only a negative result is handled here; other outcomes arrive through
                // connectListener.
                if (result < 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWifiDialog();
                            setStatusText(null);
                            setKeepScreenOn(false);
                        }
                    });
                }
            }
        });
        // shutdown lets the one queued task finish and then ends the thread; no further tasks are
        // accepted.
        executor.shutdown();
    }

    /**
     * Loads the chosen drawable and, if it is an AnimationDrawable, restarts it. A running
     * animation is stopped first because start alone would leave it where it is. Any exception is
     * caught and printed, so an icon problem does not break the connection flow.
     */
    private void setIconAnimating(boolean animating) {
        int imageId;
        try {
            if (animating) {
                imageId = R.drawable.icn_qrreader_2_1;
            } else {
                imageId = R.drawable.icn_qrreader_cancel;
            }
            progressImage.setImageResource(imageId);
            Drawable drawable = progressImage.getDrawable();
            AnimationDrawable animationDrawable = null;
            if (drawable instanceof AnimationDrawable) {
                animationDrawable = (AnimationDrawable) drawable;
            }
            if (animationDrawable == null) {
                return;
            }
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            animationDrawable.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the current drawable only if it is a running AnimationDrawable; the image itself
     * stays.
     */
    private void stopIconAnimation() {
        try {
            Drawable drawable = progressImage.getDrawable();
            AnimationDrawable animationDrawable = null;
            if (drawable instanceof AnimationDrawable) {
                animationDrawable = (AnimationDrawable) drawable;
            }
            if (animationDrawable == null) {
                return;
            }
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from onConnectCameraAP, after the pairing name and SSID have been stored.
     */
    private void saveBleInfo() {
        // Saves BLE values only when qrInfo.bleState is non-negative and hasBleInfo() holds.
        if (this.qrInfo != null && this.qrInfo.bleState >= 0 && this.qrInfo.hasBleInfo()) {
            AppLogger.debugIfLoggable(TAG, TAG + ".updatePreferenceBleInfo BLE情報ありの場合は保存");
            SettingsStore preferences = getOiShareApplication().getPreferences();
            preferences.putString("str.bleName", this.qrInfo.bleName);
            preferences.putString("str.blePass", this.qrInfo.blePassword);
        }
    }

    /**
     * Used by a what-1 message, connection failure or timeout, and Wi-Fi polling giving up. The
     * Wi-Fi dialog it shows also resets and hides the status panel.
     */
    private void resetConnection() {
        this.qrCodeText = null;
        showWifiDialog();
        setKeepScreenOn(false);
    }

    /**
     * Runs after the user comes back from Wi-Fi settings on the legacy path. It waits until any
     * Wi-Fi network is connected and then hands qrInfo to the connector.
     */
    private void checkWifiConnection() {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectWifi");
        Handler handler;
        // Clears the flag that connectLegacyWifi set before opening settings.
        getOiShareApplication().setCameraSendFlag(false);
        // Polls once a second. wifiCheckCount is set to 0 before the legacy dialog and only grows
        // here, so it gives up on the twelfth call, after 11 failed polls or about 11 seconds.
        if (10 < wifiCheckCount) {
            handler = timeoutHandler;
            if (handler != null) {
                handler.removeMessages(1);
            }
            setStatusText(null);
            resetConnection();
            return;
        }
        if (!getOiShareApplication().getWifiSwitcher().isWifiConnectedAny()) {
            wifiCheckCount++;
            // Re-posted on timeoutHandler, so any setStatusText(null) or goHome stops the polling.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkWifiConnection();
                }
            }, 1000);
            return;
        }

        // The connector may have been released by onReady, for example after back was pressed, so
        // a new one is built here with the same settings as connectCameraWifi.
        if (wifiConnector == null) {
            wifiConnector = new WifiConnector(getApplicationContext(), getOiShareApplication());
            wifiConnector.setAutoRetry(true);
            wifiConnector.setConnectListener(connectListener);
            wifiConnector.start();
        }
        wifiConnector.connect(qrInfo);
    }

    /**
     * Changes the status text and icon while the BLE link settles. Three seconds later it marks
     * searching done and starts the Wi-Fi join, unless a reset clears the handler first.
     */
    private void showWaitingMessage() {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView textView = (TextView) DeviceWifiActivity.this.findViewById(R.id.textViewStatus);
                textView.setText(DeviceWifiActivity.this.getResources().getString(R.string.DGSTATUS017_2));
                // setImageResource alone does not start the animation; stopIconAnimation ran just
                // before this.
                DeviceWifiActivity.this.progressImage.setImageResource(R.drawable.anim_bluetooth);
                DeviceWifiActivity.this.timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceWifiActivity.this.searching = false;
                        connectCameraWifi();
                    }
                }, 3000);
            }
        });
    }


    /**
     * synchronized together with checkBluetoothAndConnect. A second call while connecting does not
     * reconnect; it resets the status panel instead. The result arrives in bleConnectListener.
     */
    private synchronized void startBleConnect() {
        if (this.connecting) {
            setStatusText(null);
            return;
        }
        this.searching = true;
        this.connecting = true;
        this.bleConnectManager.connect(this.qrInfo.bleName, this.qrInfo.blePassword, 4, this.bleConnectListener);
    }

    /**
     * The connectWifiPending guard makes repeated taps open settings only once. pendingTransition
     * keeps the following onPause from going home, and onResume then starts checkWifiConnection.
     */
    private void connectLegacyWifi() {
        AppLogger.debugIfLoggable(TAG, TAG + ".connectWifi29");
        if (!connectWifiPending) {
            connectWifiPending = true;
            pendingTransition = true;
            getOiShareApplication().setCameraSendFlag(true);
            openWifiSettings();
        }
    }

    /**
     * Drops any BLE link, clears the stored camera connection, stops the device log service if it
     * runs and clears the firmware directory before the chosen path starts. Callers save the old
     * pairing SSID as a backup before calling this.
     */
    private void prepareAndConnect(boolean useBle) {
        if (bleConnectManager.isConnected()) {
            bleConnectManager.disconnect();
        }
        OIShareApplication application = getOiShareApplication();
        application.getPreferences().clearCameraConnection();
        DeviceLogServiceConnector serviceConnector = application.getServiceManager();
        if (serviceConnector.isRunningDeviceLogService()) {
            serviceConnector.stopBleService(1);
        }
        getOiShareApplication().clearFirmDir();
        if (useBle) {
            checkBluetoothAndConnect();
        } else {
            connectCameraWifi();
        }
    }

    /**
     * isShown is true only if the panel and all its ancestors are visible and it is attached to a
     * window.
     */
    private boolean isStatusVisible() {
        return findViewById(R.id.status).isShown();
    }

    /**
     * Result from ConnectCompleteActivity. Code 2 goes home; any other code leaves this screen as
     * it is.
     */
    private void onWifiResult(ActivityResult activityResult) {
        this.pendingTransition = false;
        if (activityResult.getResultCode() == 2) {
            goHome();
        }
    }

    private void onPermissionDialogClosed(DialogInterface dialogInterface, int which) {
        setButtonsEnabled(true);
    }

    /**
     * Asks for both Bluetooth permissions under code 17, which onRequestPermissionsResult handles.
     * pendingTransition keeps the system prompt's onPause from going home.
     */
    private void requestBluetoothPermission(DialogInterface dialogInterface, int which) {
        String[] permissions = new String[2];
        permissions[0] = "android.permission.BLUETOOTH_CONNECT";
        permissions[1] = "android.permission.BLUETOOTH_SCAN";
        pendingTransition = true;
        requestPermissions(permissions, 17);
    }

    /**
     * Only the dialog argument is used.
     */
    private static void applyDialogStyle(AlertDialog alertDialog, DialogInterface dialogInterface) {
        Utilities.setDefaultDialogFontSize(alertDialog);
    }

    /**
     * Probes the BLE state with a temporary controller that is released at once. The permission
     * check comes first, so the state codes 130 and 131 act only when BLUETOOTH_CONNECT is granted
     * or the API level is below 31. Any other state shows a status text and starts startBleConnect
     * one second later.
     */
    private synchronized void checkBluetoothAndConnect() {
        if (isFinishing()) {
            return;
        }
        setIconAnimating(true);
        BleController bleController = new BleController(getApplicationContext());
        int bleState = bleController.initialize(null);
        bleController.release();
        // Only BLUETOOTH_CONNECT is checked, although both permissions are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setTitle(R.string.PERMISSION_NAME_BLUETOOTH);
            builder.setMessage(R.string.PERMISSION_NAME_NEARBY_DEVICES);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ALBT002_4, this::requestBluetoothPermission);
            final AlertDialog alertDialog = builder.create();

            alertDialog.setOnShowListener(dialog -> applyDialogStyle(alertDialog, dialog));
            alertDialog.show();
        } else if (bleState == 130) {
            Utilities.showErrorDialog(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DeviceWifiActivity.this.setButtonsEnabled(true);
                }
            });
        } else if (bleState == 131) {
            // State 131 goes to the location settings check, whose success calls this method
            // again.
            requestLocationSettings();
        } else {
            setStatusText(getResources().getString(R.string.ALMSG010_4));
            // Queued on timeoutHandler, so a reset during this second cancels the BLE start.
            timeoutHandler.postDelayed(new Runnable() {
                public void run() {
                    if (DeviceWifiActivity.this.isFinishing()) {
                        return;
                    }
                    DeviceWifiActivity.this.startBleConnect();
                }
            }, 1000);
        }
    }

    /**
     * Uses setClickable, so the buttons look the same while they are blocked. Posting through
     * runOnUiThread makes it callable from listener threads.
     */
    private void setButtonsEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            public void run() {
                DeviceWifiActivity.this.findViewById(R.id.btnDevicePairing).setClickable(enabled);
                DeviceWifiActivity.this.findViewById(R.id.buttonWifiRetry).setClickable(enabled);
            }
        });
    }

    /**
     * Gives both BLE captions one color resource and sets the attention text to two joined
     * strings. The only caller overwrites that text right after.
     */
    private void setDetailTextColors(TextView bleNameView, TextView blePassView, TextView attentionView) {
        Resources resources = getResources();
        bleNameView.setTextColor(getColor(2131099692));
        blePassView.setTextColor(getColor(2131099692));
        StringBuilder sb = new StringBuilder();
        sb.append(resources.getString(R.string.ALMSG001_6));
        sb.append(resources.getString(R.string.ALMSG044_6));
        attentionView.setText(sb.toString());
    }

    /**
     * FLAG_KEEP_SCREEN_ON is added when pairing starts and is cleared on every reset, failure and
     * goHome.
     */
    private void setKeepScreenOn(boolean keepOn) {
        Window window = super.getWindow();
        if (keepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AppLogger.info(TAG, "スリープモードにさせないように変更しました。");
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppLogger.info(TAG, "スリープモードにさせないのを解除しました。");
    }

    /**
     * A null value shows the failure title, empties both fields and hides the pairing button.
     * Otherwise the labels depend on hasBleInfo, and the BLE frame is made visible only when BLE
     * data is present; without it, the frame keeps its layout visibility.
     */
    private void updateCameraInfo(QrCodeParser.QrInfo qrCodeInfo) {
        TextView titleView = (TextView) findViewById(R.id.title);
        TextView ssidView = (TextView) findViewById(R.id.ssid);
        TextView passwordView = (TextView) findViewById(R.id.password);
        TextView pairingButton = (TextView) findViewById(R.id.btnDevicePairing);
        LinearLayout bleFrame = (LinearLayout) findViewById(R.id.frame2);
        TextView bleNameView = (TextView) findViewById(R.id.tv_ble_caption_name);
        TextView blePassView = (TextView) findViewById(R.id.tv_ble_caption_pass);
        TextView attentionView = (TextView) findViewById(R.id.textViewAttention2);
        if (qrCodeInfo == null) {
            AppLogger.info(TAG, "QRコードのデコードに失敗しました。 qrCode: " + qrCodeInfo);
            titleView.setText(R.string.TITLE003_1);
            ssidView.setText("");
            passwordView.setText("");
            pairingButton.setVisibility(View.GONE);
        } else {
            boolean hasBleInfo = qrCodeInfo.hasBleInfo();
            String ssidLabel = getString(!hasBleInfo ? R.string.LBL001_4_11 : R.string.LBL001_4);
            String passwordLabel = getString(!hasBleInfo ? R.string.KEY_WIFI_KEY_11 : R.string.KEY_WIFI_KEY);
            titleView.setText(R.string.TITLE001_1);
            ssidView.setText(ssidLabel + "\n" + qrCodeInfo.ssid);
            passwordView.setText(passwordLabel + "\n" + qrCodeInfo.password);
            if (hasBleInfo) {
                String bleNameText = getString(R.string.DGSTATUS006_1) + "\n" + qrCodeInfo.bleName;
                String blePassText = getString(R.string.KEY_BLE_PASS_27) + "\n" + qrCodeInfo.blePassword;
                bleNameView.setText(bleNameText);
                blePassView.setText(blePassText);
                attentionView.setText(R.string.DGSTATUS005_1);
                attentionView.setVisibility(View.VISIBLE);
                bleFrame.setVisibility(View.VISIBLE);
                // For state 129 this text replaces what setDetailTextColors put in attentionView, so
                // only the colors from that call remain.
                if (bleStatus == 129) {
                    setDetailTextColors(bleNameView, blePassView, attentionView);
                    attentionView.setText(R.string.KEY_DEVICE_LESS_PAIR_1);
                }
            } else {
                attentionView.setText(R.string.KEY_DEVICE_LESS_PAIR_1);
            }
            pairingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plain one-button notice, used for the auto-rotation warnings.
     */
    private void showMessageDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ALBT013_2, null);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Utilities.setDefaultDialogFontSize(dialog);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        this.pendingTransition = false;
        if (5 == requestCode) {
            this.resolutionPending = false;
            // On RESULT_OK the flow resumes on the path the QR data calls for; otherwise only the
            // buttons come back.
            if (resultCode == RESULT_OK) {
                if (!this.qrInfo.hasBleInfo()) {
                    connectCameraWifi();
                } else {
                    checkBluetoothAndConnect();
                }
            } else {
                setButtonsEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debugIfLoggable(TAG, TAG + ".onCreate");
        setContentView(R.layout.activity_wifi_connect);
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.TITLE002_1);
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.timeoutHandler = new ActivityHandler(this);
        BleController bleManager = new BleController(getApplicationContext());
        this.bleStatus = bleManager.initialize(null);
        bleManager.release();
        ((TextView) findViewById(R.id.buttonWifiRetry)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(DeviceWifiActivity.TAG, "DeviceWifiActivity.onCreate#OnClickListener.onClick#buttonWifiRetry");
                }
                finishWithResult();
            }
        });
        ((TextView) findViewById(R.id.btnDevicePairing)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "DeviceWifiActivity.onCreate#OnClickListener.onClick#buttonConnect");
                }
                setKeepScreenOn(true);
                // The database is opened only for this one SSID lookup and closed before any
                // branch runs.
                CameraDbAdapter cameraDbAdapter = new CameraDbAdapter(DeviceWifiActivity.this);
                cameraDbAdapter.open();
                boolean containsSsid = cameraDbAdapter.containsSsid(DeviceWifiActivity.this.qrInfo.ssid);
                cameraDbAdapter.close();
                if (Utilities.isAutoRotationOn(DeviceWifiActivity.this.getApplication())) {
                    int messageId = DeviceWifiActivity.this.qrInfo.hasBleInfo() ? R.string.ROTATE002_4_1 : R.string.ROTATE003_4_1;
                    DeviceWifiActivity.this.showMessageDialog(messageId);
                } else if (!containsSsid && DeviceWifiActivity.this.getOiShareApplication().getPreferences().getInt("num.registeredCameraCount") == 10) {
                    DeviceWifiActivity.this.showCameraListDialog();
                } else if (!DeviceWifiActivity.this.qrInfo.hasBleInfo() || DeviceWifiActivity.this.bleStatus == 129) {
                    if (BleController.isGpsEnabled(DeviceWifiActivity.this.getApplicationContext())) {
                        String ssid = DeviceWifiActivity.this.getOiShareApplication().getPreferences().getString("str.PairingCameraSsid");
                        DeviceWifiActivity.this.setButtonsEnabled(false);
                        // An earlier pairing SSID is copied to "str.BackupCameraSsid" before
                        // prepareAndConnect clears the stored camera connection. On this path that
                        // happens only when qrInfo.mode is set and is not "O".
                        if (!Utilities.isEmpty(ssid) && DeviceWifiActivity.this.qrInfo.mode != null && !DeviceWifiActivity.this.qrInfo.mode.equals("O")) {
                            DeviceWifiActivity.this.getOiShareApplication().getPreferences().putString("str.BackupCameraSsid", ssid);
                            DeviceWifiActivity.this.prepareAndConnect(false);
                            return;
                        }
                        connectCameraWifi();
                        return;
                    }
                    // Without GPS the Wi-Fi path first asks for location settings; their success
                    // continues through checkBluetoothAndConnect.
                    requestLocationSettings();
                } else {
                    String ssid = DeviceWifiActivity.this.getOiShareApplication().getPreferences().getString("str.PairingCameraSsid");
                    DeviceWifiActivity.this.setButtonsEnabled(false);
                    if (!Utilities.isEmpty(ssid)) {
                        DeviceWifiActivity.this.getOiShareApplication().getPreferences().putString("str.BackupCameraSsid", ssid);
                        DeviceWifiActivity.this.prepareAndConnect(true);
                        return;
                    }
                    // With no earlier pairing SSID, stored state is not cleared before the BLE
                    // probe.
                    checkBluetoothAndConnect();
                }
            }
        });
        this.qrCodeText = null;
        this.progressImage = (ImageView) findViewById(R.id.progress);
        // Consumes every touch on the status panel, so views beneath it cannot be tapped while it
        // is shown.
        findViewById(R.id.status).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 8 is the cancel action handled in onOptionsItemSelected; onPrepareOptionsMenu
        // hides it while the status panel is shown.
        this.menuItem = menu.add(0, 8, 0, R.string.ALBT027_1);
        this.menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        this.menuItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "DeviceWifiActivity.onKeyUp keyCode: " + keyCode);
        }
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        if (!isStatusVisible()) {
            finishWithResult();
        } else {
            setStatusText(null);
            onReady();
            findViewById(R.id.status).setVisibility(View.GONE);
            this.connecting = false;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "DeviceWifiActivity.onOptionsItemSelected itemId: " + itemId);
        }
        // android.R.id.home is handled the same way as the back key.
        if (itemId == android.R.id.home) {
            if (!isStatusVisible()) {
                finishWithResult();
            } else {
                setStatusText(null);
                onReady();
                findViewById(R.id.status).setVisibility(View.GONE);
                this.connecting = false;
            }
            return false;
        } else if (8 == itemId) {
            // Leaves with result 2, the same code as goHome.
            setResult(2);
            finish();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onPause");
        super.onPause();
        if (!this.autoReleaseSkip && !this.connectWifiPending) {
            this.bleConnectManager.removeConnectListener(this.bleConnectListener);
            onReady();
            setStatusText(null);
            if (!this.resolutionPending && !this.pendingRetry) {
                if (!this.pendingTransition) {
                    goHome();
                }
                Dialog dialog = this.currentDialog;
                if (dialog != null && dialog.isShowing()) {
                    this.currentDialog.dismiss();
                    this.currentDialog = null;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the cancel item while a connection is in progress.
        if (!isStatusVisible()) {
            this.menuItem.setVisible(true);
        } else {
            this.menuItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 17) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.MSG060_6) + "\n- " + getString(R.string.PERMISSION_NAME_BLUETOOTH));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ALBT002_4, this::onPermissionDialogClosed);
                builder.show();
                return;
            }
            checkBluetoothAndConnect();
        }
    }

    @Override
    protected void onResume() {
        QrCodeParser.QrInfo qrCodeInfo;
        AppLogger.debugIfLoggable(TAG, TAG + ".onResume");
        this.resumed = true;
        if (this.autoReleaseSkip) {
            super.onResume();
            return;
        }
        super.onResume();
        this.pendingTransition = false;
        if (this.pendingRetry) {
            this.pendingRetry = false;
            connectCameraWifi();
        } else if (this.connectWifiPending) {
            checkWifiConnection();
            this.connectWifiPending = false;
        } else {
            // bleConnectManager is assigned only on this path; startBleConnect, prepareAndConnect and
            // onPause all use it.
            this.bleConnectManager = getOiShareApplication().getRemoteControl();
            String stringExtra = getIntent().getStringExtra("qrCode");
            if (stringExtra != null) {
                qrCodeInfo = QrCodeParser.parse(stringExtra);
            } else {
                qrCodeInfo = null;
            }
            updateCameraInfo(qrCodeInfo);
            // A failed parse leaves any earlier qrInfo in place while the screen shows the failure
            // state.
            if (qrCodeInfo != null) {
                this.qrCodeText = stringExtra;
                this.qrInfo = qrCodeInfo;
            }
        }
    }

    @Override
    protected void onStop() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onStop");
        super.onStop();
        if (this.autoReleaseSkip && !this.resolutionPending && !this.pendingRetry && !this.connectWifiPending) {
            this.autoReleaseSkip = false;
            goHome();
        }
    }

    @Override
    protected ActivityResultLauncher<Intent> getLauncher(int requestCode) {
        return this.resultLauncher;
    }

    @Override
    protected void onReady() {
        WifiConnector connector = this.wifiConnector;
        if (connector != null) {
            connector.setAutoRetry(false);
            this.wifiConnector.stop();
            this.wifiConnector.release();
            this.wifiConnector = null;
        }
    }
}
