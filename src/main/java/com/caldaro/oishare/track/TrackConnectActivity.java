/*
 * Drives a camera connection and GPS log transfer for an activity, showing a spinner,
 * confirmations and errors as dialogs. connectCamera is the entry point: off the camera access
 * point it asks a CameraConnectHelper to connect, and on the access point it starts a
 * TransLogTransfer. When the helper returns -5 or asks for a manual connect, the caller's
 * arguments are kept in the pending fields and the user is sent to Wi‑Fi settings. On return,
 * onResume runs checkConnectWifi, which waits for Wi‑Fi, connects to the stored camera network and
 * replays connectCamera with the pending arguments. The keep-screen-on window flag and the
 * connecting field mark a running attempt between connectCamera's start and its outcomes.
 */
package com.caldaro.oishare.track;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.util.AppLogger;
import app.util.CgiResponseParser;
import app.util.CompleteListener;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiConnector;
import app.wifi.WifiSwitcher;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.QrCodeParser;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ProgressDialogFragment;

public abstract class TrackConnectActivity extends BaseFragmentActivity {
    /**
     * Serves both as the log tag and as the prefix of every log message here.
     */
    private static final String TAG = "c";

    /**
     * The single fragment tag that showLoadDialog, hideLoadDialog, hideLoadDialogThen and
     * waitForLoadDialog all look up. Through showLoadDialog, at most one spinner of type
     * ProgressDialogFragment exists at a time.
     */
    private static final String LOAD_DIALOG_TAG = TrackConnectActivity.class.getSimpleName() + ":FragmentTrackLoadTag";

    /**
     * Set true when connectCamera passes its null check, and false on each outcome branch that
     * ends the attempt; protected, so subclasses can read it.
     */
    protected boolean connecting = false;

    /**
     * Counts the one-second Wi‑Fi polls in checkConnectWifi; reset to 0 whenever the pending
     * arguments are stored.
     */
    int retryCount = 0;

    /**
     * Set just before the user is sent to Wi‑Fi settings; onResume consumes it once and then
     * clears it.
     */
    boolean pendingRecconect = false;

    /**
     * The pending fields hold the last arguments given to connectCamera or startPairing, so the
     * listener in checkConnectWifi can replay connectCamera after the Wi‑Fi settings detour.
     */
    CameraConnectHelper pendingHelper;
    String pendingFilePath;
    boolean pendingStoreGpsEnabled;
    String pendingStoreKey;
    DialogInterface.OnClickListener pendingListener;

    /**
     * Replaced by a new instance on each checkConnectWifi pass that finds Wi‑Fi connected.
     */
    private WifiConnector wifiConnector = null;

    /**
     * Runs after returning from Wi‑Fi settings. It polls until any Wi‑Fi is up, then builds a
     * WifiConnector for the camera network saved in the settings store; on connect it replays
     * connectCamera with the pending arguments, and on error it shows the error dialog.
     */
    private void checkConnectWifi() {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectWifi");

        // The user is back from settings, so the pending-settings mark is cleared on every pass,
        // including the retries.
        getOiShareApplication().setWifiSettingsPending(false);
        // retryCount starts at 0 and grows by one before each recheck, so the check fails once it
        // reaches 11. That means 11 delayed rechecks (about 11 s) before the error dialog appears.
        if (10 < retryCount) {
            showErrorDialog(null);
            return;
        }

        // Retry once a second until Wi-Fi is connected
        if (!getOiShareApplication().getWifiSwitcher().isWifiConnectedAny()) {
            // The retry is posted to the main looper rather than called directly, so the wait does
            // not block the UI thread and the recursion does not grow the stack.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ++retryCount;
                    checkConnectWifi();
                }
            }, 1000);
            return;
        }

        this.wifiConnector = new WifiConnector(getApplicationContext(), getOiShareApplication());
        this.wifiConnector.setRestoreOnFail(true);
        this.wifiConnector.setListener(new WifiConnector.WifiConnectListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(int code) {
                showErrorDialog(null);
            }

            @Override
            public void onConnected() {
                // Waits 500 ms after the connection is reported before rerunning connectCamera
                // with the stored arguments.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectCamera(pendingHelper, pendingFilePath, pendingStoreGpsEnabled, pendingStoreKey, pendingListener);
                    }
                }, 500);
            }

            @Override
            public void onAccessDenied(String ssid, int code) {
            }

            @Override
            public void onChangeWifi(boolean connected) {
            }
        });

        this.wifiConnector.register();

        SettingsStore settingsStore = getOiShareApplication().getSettingsStore();
        String ssidTmp = settingsStore.getString("str.wifi.camera.ssid");
        String passwordTmp = settingsStore.getString("str.wifi.camera.password");
        // The SSID, password and security type come from the settings store under fixed keys, and
        // are copied into a fresh QrInfo below.
        int securityType = settingsStore.getInt("str.wifi.Security.Type");

        QrCodeParser.QrInfo info = new QrCodeParser.QrInfo();

        // No connect is attempted when the SSID is empty, or when the password is empty and the
        // manual-connect setting is false. An empty password with that setting true still goes on
        // to connect.
        if (Utilities.isEmpty(ssidTmp) ||
                (Utilities.isEmpty(passwordTmp) &&
                        !settingsStore.getBoolean("is.wifiManualConnect"))) {
            AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectWifi カメラを覚えていない");
        } else {
            if (ssidTmp != null && !ssidTmp.isEmpty()) {
                info.ssid = ssidTmp;
            } else {
                info.ssid = getOiShareApplication().getWifiSwitcher().getSsidByNetId(info.networkId);
            }
            info.password = passwordTmp;
            info.securityType = securityType;
            info.networkId = -1;
            this.wifiConnector.connect(info);
        }
    }

    /**
     * Shows the spinner, asks the helper to pair, and branches on the result code the same way as
     * connectCamera's onComplete. Unlike connectCamera, it does not set connecting or the
     * keep-screen-on flag itself.
     */
    final void startPairing(final CameraConnectHelper helper, final String filePath, final boolean storeGpsEnabled, final String storeKey, final DialogInterface.OnClickListener listener) {
        showLoadDialog(R.string.txt_wait_for_pairing);
        helper.requestPairing(new CompleteListener() {
            @Override
            public void onComplete(int result, byte[] data) {
                // For -5, it stores the arguments and, 500 ms later, offers a choice dialog whose
                // listener sends the user to Wi‑Fi settings. The method returns without changing
                // connecting.
                if (-5 == result) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            retryCount = 0;
                            pendingHelper = helper;
                            pendingFilePath = filePath;
                            pendingStoreGpsEnabled = storeGpsEnabled;
                            pendingStoreKey = storeKey;
                            pendingListener = listener;

                            showChoiceDialog(R.string.txt_106, 2131821769, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    connectWifiAfterPairing();
                                }
                            });
                        }
                    }, 500);
                    return;
                } else if (helper.isValidStatusCode(result)) {
                    connectCamera(helper, filePath, storeGpsEnabled, storeKey, listener);
                } else if (-3 == result) {
                    connecting = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadDialog();
                            Utilities.showConfirmDialog(TrackConnectActivity.this, null);
                        }
                    }, 500);
                } else if (-4 == result) {
                    connecting = false;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            hideLoadDialog();
                            showConnectGuide();
                        }
                    }, 100);
                } else {
                    connecting = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(null);
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Sets pendingRecconect before leaving for settings, so that the next onResume runs
     * checkConnectWifi with the arguments already stored by the caller.
     */
    private void connectWifiAfterPairing() {
        AppLogger.debugIfLoggable(TAG, TAG + ".connectWifi29");

        pendingRecconect = true;
        hideLoadDialog();
        getOiShareApplication().setWifiSettingsPending(true);
        startWifiSettings();
    }

    // Polls until the load dialog is attached, then logs the elapsed time
    private void waitForLoadDialog(final long startTime) {
        if (getSupportFragmentManager().findFragmentByTag(LOAD_DIALOG_TAG) == null) {
            // DialogFragment.show commits its transaction asynchronously, so the tag may not be
            // found right away. The check repeats every 1 ms with no limit and stops only when the
            // fragment is found.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForLoadDialog(startTime);
                }
            }, 1);
        } else {
            AppLogger.debugIfLoggable(TAG, TAG + ".elapseTime=" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Does nothing while the activity is finishing or the app is in the background, so no fragment
     * transaction runs then. Any exception from the dismiss is caught and printed.
     */
    public void hideLoadDialog() {
        if (isFinishing() || getOiShareApplication().isInBackground())
            return;

        try {
            AppLogger.debugIfLoggable(TAG, TAG + ".hideLoadDialog");
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(LOAD_DIALOG_TAG);
            // Only a ProgressDialogFragment under the shared tag is dismissed; other fragments
            // under that tag are left alone.
            if (dialog != null && dialog instanceof ProgressDialogFragment) {
                ProgressDialogFragment progress = (ProgressDialogFragment) dialog;
                progress.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike hideLoadDialog, it waits for the spinner to appear by rechecking every 300 ms. It
     * then dismisses the spinner and runs the action. The action never runs if the activity is
     * finishing, the app is in the background, or the tag holds another fragment type.
     */
    public void hideLoadDialogThen(final Runnable action) {
        if (isFinishing() || getOiShareApplication().isInBackground())
            return;

        try {
            AppLogger.debugIfLoggable(TAG, TAG + ".hideLoadDialog");
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(LOAD_DIALOG_TAG);
            if (dialog == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadDialogThen(action);
                    }
                }, 300);
                return;
            }
            if (dialog instanceof ProgressDialogFragment) {
                ProgressDialogFragment progress = (ProgressDialogFragment) dialog;
                progress.dismiss();
                action.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a parser exists, all seven CGI names are listed and "gpslink" is supported.
     * The &= operator does not short-circuit, so every lookup runs; for example, a missing
     * get_gpsloglist makes support false, and it stays false.
     */
    public boolean hasAgpsCommands() {
        CgiResponseParser cgiResponseParser = getOiShareApplication().getCgiResponseParser();
        if (null == cgiResponseParser) {
            return false;
        }
        boolean support;

        support = cgiResponseParser.hasCgi("get_agpsinfo");
        support &= cgiResponseParser.hasCgi("send_agpsassistdata");
        support &= cgiResponseParser.hasCgi("update_agpsassistdata");
        support &= cgiResponseParser.hasCgi("check_gpsrecording");
        support &= cgiResponseParser.hasCgi("get_gpsloglist");
        support &= cgiResponseParser.hasCgi("get_gpsimglist");
        support &= cgiResponseParser.hasCgi("get_gpsrecordinglog");
        support &= cgiResponseParser.isSupported("gpslink");

        return support;
    }

    @Override
    public void showConnectGuide() {
        super.showConnectGuide();
    }

    /**
     * A null helper returns before any flag or state changes. Otherwise it marks the attempt as
     * running, then either connects through the helper or, when already on the camera access
     * point, transfers the log.
     */
    public void connectCamera(final CameraConnectHelper helper, final String filePath, final boolean storeGpsEnabled, final String storeKey, final DialogInterface.OnClickListener listener) {
        if (helper == null) {
            return;
        }
        // Keeps the screen on during the attempt; each branch that ends the attempt clears this
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
        connecting = true;
        if (!wifiSwitcher.isConnectedToCameraAp()) {
            showLoadDialog(R.string.txt_wait_for_pairing);

            helper.connectCamera(new CameraConnectHelper.ConnectCallback() {
                @Override
                public void onManualConnect() {
                    // A second manual-connect request after the settings detour goes to
                    // startPairing instead, after clearing both flags.
                    if (TrackConnectActivity.this.restartRequested) {
                        TrackConnectActivity.this.restartRequested = false;
                        TrackConnectActivity.this.pendingRecconect = false;
                        TrackConnectActivity.this.startPairing(helper, filePath, storeGpsEnabled, storeKey, listener);
                        return;
                    }

                    // Stores the arguments and resets the retry count, so that checkConnectWifi
                    // can replay this call later.
                    TrackConnectActivity.this.retryCount = 0;
                    TrackConnectActivity.this.pendingHelper = helper;
                    TrackConnectActivity.this.pendingFilePath = filePath;
                    TrackConnectActivity.this.pendingStoreGpsEnabled = storeGpsEnabled;
                    TrackConnectActivity.this.pendingStoreKey = storeKey;
                    TrackConnectActivity.this.pendingListener = listener;

                    // The stored pairing SSID is placed into the message text, so the user knows
                    // which network to choose in settings.
                    String pairingSsid = getOiShareApplication().getSettingsStore().getString("str.PairingCameraSsid");
                    showMessageDialog(getResources().getString(R.string.txt_108, pairingSsid), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sets both flags before opening Wi‑Fi settings. onResume consumes
                            // pendingRecconect and sets restartRequested back to false.
                            restartRequested = true;
                            pendingRecconect = true;
                            hideLoadDialog();
                            getOiShareApplication().setWifiSettingsPending(true);
                            Utilities.showWifiSettings(TrackConnectActivity.this);
                        }
                    });
                }

                @Override
                public void onComplete(int result, byte[] data) {
                    // The result codes are handled as in startPairing, except that -4 here also
                    // clears the keep-screen-on flag.
                    if (-5 == result) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                retryCount = 0;
                                pendingHelper = helper;
                                pendingFilePath = filePath;
                                pendingStoreGpsEnabled = storeGpsEnabled;
                                pendingStoreKey = storeKey;
                                pendingListener = listener;

                                showChoiceDialog(R.string.txt_106, 2131821769, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        connectWifiAfterPairing();
                                    }
                                });
                            }
                        }, 500);
                        return;
                    } else if (helper.isValidStatusCode(result)) {
                        connectCamera(helper, filePath, storeGpsEnabled, storeKey, listener);
                    } else if (-3 == result) {
                        connecting = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadDialog();
                                Utilities.showConfirmDialog(TrackConnectActivity.this, null);
                            }
                        }, 500);
                    } else if (-4 == result) {
                        connecting = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    return;
                                hideLoadDialog();
                                showConnectGuide();
                            }
                        }, 100);
                    } else {
                        connecting = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(null);
                            }
                        }, 500);
                    }
                }
            });
        } else {
            // Already on the camera access point, so the spinner is hidden and the transfer path
            // is taken.
            hideLoadDialog();
            // In the one-time and play-only-private Wi‑Fi modes, the attempt ends quietly, with no
            // transfer and no message.
            if (wifiSwitcher.isWifiOnetimeEnabled()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                connecting = false;
                return;
            }
            if (wifiSwitcher.isWifiPlayOnlyPrivateEnabled()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                connecting = false;
                return;
            }
            final TransLogTransfer transfer = new TransLogTransfer(getOiShareApplication(), this);
            transfer.startTransfer(filePath, storeKey, storeGpsEnabled, new TransLogTransfer.TransferListener() {
                @Override
                public void onError(int error) {
                    connecting = false;
                    hideLoadDialog();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Error -2 shows this activity's error dialog, and 3 shows the transfer's own
                    // dialog. Other codes end the attempt without any message.
                    if (error == -2) {
                        showErrorDialog(null);
                    } else if (error == 3) {
                        transfer.showErrorDialog();
                    }
                }

                @Override
                public void onFinished(int result, int transferredCount) {
                    connecting = false;
                    hideLoadDialog();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // A non-zero count of tagged pictures goes to the confirm dialog, which
                    // receives the caller's listener; zero shows the completion alert.
                    if (transferredCount != 0) {
                        transfer.showConfirmDialog(transferredCount, listener);
                    } else {
                        transfer.showAlert();
                    }
                }
            });
        }
    }

    /**
     * A spinner is created only if no ProgressDialogFragment is under the shared tag, so repeated
     * calls do not stack dialogs. A message id of 0 or less gives a spinner with no text.
     */
    public void showLoadDialog(int message) {
        if (isFinishing())
            return;

        AppLogger.debugIfLoggable(TAG, TAG + ".showLoadDialog");

        String tag = LOAD_DIALOG_TAG;
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || !(dialog instanceof ProgressDialogFragment)) {
            ProgressDialogFragment progress = ProgressDialogFragment.createSpinner(message > 0 ? getResources().getString(message) : null, true, false, null);
            progress.show(getSupportFragmentManager(), tag);

            // Starts polling only to log how long the fragment took to attach.
            waitForLoadDialog(System.currentTimeMillis());
        }
    }

    /**
     * Builds a non-cancelable two-button dialog. The font size is set in the show listener, so it
     * is applied once the dialog is displayed.
     */
    public void showConfirmDialog(int message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        if (isFinishing())
            return;

        Resources res = getResources();
        String mes = res.getString(message);
        String ok = res.getString(R.string.btn_ok);
        String cancel = res.getString(R.string.btn_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(mes);
        builder.setCancelable(false);
        builder.setPositiveButton(ok, okListener);
        builder.setNegativeButton(cancel, cancelListener);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Hides the spinner first, so the error does not show behind it. The single button uses the
     * cancel label, and a null listener just dismisses the dialog.
     */
    public void showErrorDialog(DialogInterface.OnClickListener listener) {
        if (isFinishing())
            return;

        hideLoadDialog();
        Resources res = getResources();
        String mes = res.getString(R.string.txt_127);
        String ok = res.getString(R.string.btn_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(mes);
        builder.setCancelable(false);
        builder.setPositiveButton(ok, listener);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }

    /** The connected camera offers the GPS log commands the camera log tab needs. */
    public boolean isCameraAvailable() {
        return hasAgpsCommands();
    }

    /** The stored camera network's security type cannot be used on this phone. */
    public boolean isWifiSecurityUnsupported() {
        return !isWifiSecurityAllowed();
    }

    /**
     * Behaves the same as showConfirmDialog.
     */
    public void showAlertDialog(int message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Returns the same manager that holds the load dialog under the shared tag.
     */
    public androidx.fragment.app.FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    /** Back from the background while a log transfer runs: shows the wait dialog again. */
    public void resumeTransfer() {
        showLoadDialog(R.string.txt_wait_for_pairing);
    }

    /**
     * Acts only after a Wi‑Fi settings detour. It clears pendingRecconect before calling
     * checkConnectWifi, so the reconnect runs once per detour, and it uses the arguments stored
     * before leaving.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pendingRecconect) {
            restartRequested = false;
            pendingRecconect = false;
            showLoadDialog(R.string.txt_wait_for_pairing);
            checkConnectWifi();
        }
    }
}
