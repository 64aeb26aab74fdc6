/*
 * Base class for the app's screens: it starts the other screens through two activity-result
 * launchers, shows the shared alert dialogs, and decides on pause, stop and destroy whether the
 * application should release its camera connection. The lifecycle callbacks and the navigation
 * helpers share a set of flags (running, pendingTransition, openingSettings, autoReleaseSkip,
 * resumeSkip, backOrSleep). release() reads these flags to tell a real exit or move to the
 * background from a rotation, sleep or switch to another in-app screen. Before a camera feature
 * opens, the helpers check the connection, storage and camera version, and each failed check stops
 * the flow with a dialog. The store-update path sends an HTTP check through GooglePlayUrlListener,
 * which retries through GooglePlayRetryRunnable and GooglePlayRecheckRunnable and finally opens
 * the store page through OpenGooglePlayRunnable.
 */
package com.caldaro.oishare;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.CameraInfo;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiSwitcher;

import com.caldaro.oishare.device.DeviceConnectActivity;
import com.caldaro.oishare.device.ManualSettingActivity;
import com.caldaro.oishare.guide.ConnectGuideActivity;
import com.caldaro.oishare.help.HelpActivity;
import com.caldaro.oishare.help.HelpTopActivity;
import com.caldaro.oishare.help.WelcomeActivity;
import com.caldaro.oishare.remocon.RemoconConnectActivity;
import com.caldaro.oishare.settings.SettingsActivity;
import com.caldaro.oishare.track.ActivityInformationActivity;
import com.caldaro.oishare.track.TrackMainActivity;
import com.caldaro.oishare.trans.ImageTransListActivity;
import com.caldaro.oishare.view.MenuDialogFragment;

import java.util.HashMap;
import java.util.List;

public abstract class BaseActivity extends app.util.BaseFragmentActivity {
    /**
     * Log tag for this class; the store-check helper classes in this package also log under it.
     */
    static final String TAG;
    /**
     * This field is static, so every screen sees one value; while it is true, release() returns at
     * once and no screen asks the application to release.
     */
    protected static boolean transFinishOnce;
    /**
     * Set while a feature launch is in progress. It keeps onPause from setting autoReleaseSkip and
     * onUserLeaveHint from marking a leave, and the dialogs here clear it when the user backs out
     * of a feature.
     */
    public boolean running = false;
    /**
     * Set when this screen is starting another in-app screen, so the pause that follows is not
     * read as leaving. While it is true, onPause does not set autoReleaseSkip and release() does
     * not post the application release.
     */
    public boolean pendingTransition = false;
    /**
     * While true, onPause does not set autoReleaseSkip and release() does not post the application
     * release.
     */
    public boolean openingSettings = false;
    /**
     * Id of the pointer that began the current gesture while touch is disabled, or -1 when none is
     * down.
     */
    private int activePointerId = -1;
    private boolean touchEnabled = true;
    /**
     * True from onResume until onPause; callers read it through isStarted().
     */
    private boolean started = false;
    /**
     * Number of failed store checks. GooglePlayRetryRunnable retries while this is below 10, so
     * with this start value the first error opens the store page at once, unless
     * showGooglePlayUpdate has reset it to 0.
     */
    int retryCount = 10;
    protected boolean splashShown = false;
    /**
     * Created with the activity on the main thread and bound to that thread's looper; the retry
     * thread posts its follow-up work here to get back onto the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Marks that the user left the app or the screen went off. checkGooglePlayUrl stops while it
     * is set, and onResume clears it.
     */
    private boolean backOrSleep = false;
    /**
     * A subclass sets this to keep the next onPause from setting autoReleaseSkip; onResume clears
     * it.
     */
    protected boolean resumeSkip = false;
    /**
     * Set by onPause when the pause has none of the known causes, and read by release(), which
     * then skips the application release. onResume clears it, so it lasts for one pause only.
     */
    protected boolean autoReleaseSkip = false;
    protected MenuDialogFragment selectModeDialog = null;
    /**
     * Debounce gate for showHelp; it is false for one second after a help screen is launched.
     */
    private boolean helpAllowed = true;
    /**
     * Passed to stopDetectContinuous before the remote-control or image-transfer screen starts, so
     * the BLE manager can stop the continuous detection this screen began.
     */
    protected BleConnectManager.DetectListener connectionListener = null;
    /**
     * The error dialog from showErrorDialog. onPause dismisses it, and its dismiss listener clears
     * the field.
     */
    private Dialog dialog = null;
    /**
     * Number of one-second polls checkEasyConnectCameraAP has waited for Wi-Fi; every pending poll
     * on this screen shares this one counter.
     */
    private int easyConnectRetry = 0;
    public boolean restartRequested = false;
    private boolean paused = false;
    /**
     * Both launchers are registered in field initializers because registerForActivityResult has to
     * run before the activity reaches STARTED. This one discards every result.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> defaultLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> ignoreResult(result)
    );
    /**
     * Its callback, handleResultFinish, also ends this screen when the launched screen returns
     * result code 1.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> secondaryLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> handleResultFinish(result)
    );

    static {
        TAG = "b";
    }

    private static void ignoreResult(androidx.activity.result.ActivityResult ignored) {
        // 結果は使わない。
    }

    /**
     * Result callback of secondaryLauncher: result code 1 from the launched screen closes this
     * one, and any other code leaves it open.
     */
    private void handleResultFinish(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == 1) {
            finish();
        }
    }

    /**
     * Returns false without a dialog when one-time Wi-Fi is off. Otherwise it shows a
     * non-cancelable notice and returns true, so showRemocon stops there. The notice's button
     * clears running and pendingTransition so that another feature can start.
     */
    private boolean showOnetimeDialog() {
        boolean flgOnetime = this.getOiShareApplication().getWifiSwitcher().isWifiOnetimeEnabled();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(BaseActivity.TAG,
                    "BaseFragmentActivity.isOnetimeConnected " + "flgOnetime: " + flgOnetime);
        }

        if (!flgOnetime) {
            return false;
        }

        Resources rsrc = this.getResources();
        String message = rsrc.getString(R.string.alert_onetime_dialog_msg_m);
        String positive = rsrc.getString(R.string.alert_yes);

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                BaseActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.this.running = false;
                BaseActivity.this.pendingTransition = false;
            }
        });

        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        alertDialog.show();

        return true;
    }

    /**
     * Pads the view by the union of the system-bar and display-cutout insets, then returns
     * CONSUMED so its children receive no more insets. For example, a 24px status bar gives a top
     * padding of 24.
     */
    private static androidx.core.view.WindowInsetsCompat applyWindowInsets(View v, androidx.core.view.WindowInsetsCompat insets) {
        androidx.core.graphics.Insets bars = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars() | androidx.core.view.WindowInsetsCompat.Type.displayCutout()
        );
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return androidx.core.view.WindowInsetsCompat.CONSUMED;
    }

    /**
     * Stops the BLE manager's continuous detection first if it is running, then opens the
     * remote-control screen with the mode in the Intent:RemoconMode extra. SINGLE_TOP with
     * CLEAR_TOP brings an existing copy forward instead of stacking a new one. Launcher 1 maps to
     * defaultLauncher, so the result is dropped.
     */
    private void startRemoconConnect(String mode) {
        BleConnectManager bleConMgr = this.getOiShareApplication().getRemoteControl();
        if (bleConMgr != null && bleConMgr.isStartedDetect()) {
            bleConMgr.stopDetectContinuous(this.connectionListener);
        }

        Intent intent = new Intent(BaseActivity.this, RemoconConnectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Intent:RemoconMode", mode);

        getLauncher(1).launch(intent);
    }


    /**
     * Looks up the dialog by its tag first, so a second call while it is showing, or after it was
     * restored, does not stack another copy.
     */
    private void showSelectRemoconModeDialog() {
        Fragment frgDlg = this.getSupportFragmentManager().findFragmentByTag(
                BaseActivity.TAG + ".SelectRemoconMode");
        if (frgDlg == null || !(frgDlg instanceof MenuDialogFragment)) {
            Resources rsrc = this.getResources();
            String[] menuArray = {rsrc.getString(R.string.remocon_mode_item_confirm),
                    rsrc.getString(R.string.remocon_mode_item_release)};
            // Menu item 0 maps to control mode and item 1 to release mode.
            this.selectModeDialog = MenuDialogFragment.newInstance(menuArray, 0, false,
                    new MenuDialogFragment.MenuDialogListener() {
                        // The listener is Parcelable so the dialog fragment can hold it; these two
                        // methods write no state into the parcel.
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {
                        }

                        @Override
                        public void onItemSelected(int menuId, int selectIndex) {

                            // Cleared first, so every outcome, including the early return to the
                            // update notice, leaves no stale reference.
                            BaseActivity.this.selectModeDialog = null;

                            // A negative index means the menu closed without a choice.
                            if (selectIndex >= 0) {
                                String mode;

                                if (selectIndex == 0) {
                                    mode = "control";
                                } else {
                                    boolean wifiConnected = BaseActivity.this.getOiShareApplication()
                                            .getWifiSwitcher().isConnectedToCameraAp();

                                    // Release mode needs camera support version 2.2 or later, but
                                    // only while the phone is on the camera's access point. For
                                    // example, version 2.1 with Wi-Fi to the camera shows the
                                    // update notice and starts nothing; version 2.1 off the
                                    // camera's access point still goes to release.
                                    if (2.2F
                                            > BaseActivity.this.getOiShareApplication()
                                            .getCameraSupportVersionNumber() && wifiConnected) {
                                        BaseActivity.this.showCameraUpdateDialog();
                                        return;
                                    }
                                    mode = "release";
                                }

                                // Set before the launch so the pause that follows is not counted
                                // as leaving the app.
                                BaseActivity.this.pendingTransition = true;
                                BaseActivity.this.startRemoconConnect(mode);

                            } else {
                                // Backing out clears both flags so the next tap on a feature is
                                // accepted.
                                BaseActivity.this.running = false;
                                BaseActivity.this.pendingTransition = false;
                            }
                        }
                    });
            this.selectModeDialog.show(this.getSupportFragmentManager(),
                    BaseActivity.TAG + ".SelectRemoconMode");
        }

    }

    /**
     * A non-cancelable notice whose only button falls back to control mode instead of release.
     */
    private void showCameraUpdateDialog() {
        Resources rsrc = this.getResources();
        String message = rsrc.getString(R.string.alert_cam_update_wifi_connect_msg);
        String positive = rsrc.getString(R.string.alert_yes);

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                BaseActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(positive, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.this.startRemoconConnect("control");
            }
        });

        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.onCreate");
        }
    }

    /**
     * The layout inflater calls this for each view it creates. The parent passed in, which is null
     * for a root, gets the inset listener, so container views pad themselves away from system bars
     * and cutouts. The superclass result is returned unchanged, so view creation itself is not
     * altered.
     */
    @Override
    public View onCreateView(
            View parent,
            String name,
            Context context,
            AttributeSet attrs) {
        View v = parent;
        if (v != null) {
            ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> applyWindowInsets(view, insets));
        }
        return super.onCreateView(parent, name, context, attrs);
    }


    /**
     * Gives release() a last chance when the screen is destroyed; release() itself skips rotations
     * and sleep.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.onDestroy");
        }

        this.release();
    }

    /**
     * Tests internet reach with a GET before opening url. A response opens url, and an error
     * starts the retry chain. The chain calls back into this method, so each retry checks
     * backOrSleep again, and the chain ends quietly, without opening anything, once the user has
     * left or the screen has gone off.
     */
    final void checkGooglePlayUrl(final String url) {


        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.checkGooglePlayUrl");
        }

        // The layout may be null on screens without a splash; the listener checks for null before
        // hiding it.
        LinearLayout splashLayout = (LinearLayout) findViewById(R.id.bg_splash);

        AppLogger.debug(TAG, "BaseFragmentActivity.checkGooglePlayUrl mbBackOrSleep=" + backOrSleep);

        if (backOrSleep) {
            return;
        }

        HttpClient httpClient = this.getOiShareApplication().getHttpClient();
        // The check address comes from the oishare.internet.check system property when it is set,
        // and from the built-in default otherwise.
        httpClient.get(System.getProperty("oishare.internet.check", "https://gwapp.example/soft/check/index.html"), new GooglePlayUrlListener(this, url, splashLayout), 3000);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(BaseActivity.TAG,
                    "BaseFragmentActivity.onOptionsItemSelected itemId: " + itemId);
        }

        // The action bar Up button finishes this screen with result code 2 instead of navigating
        // up; every other item goes to the superclass.
        if (itemId == android.R.id.home) {
            this.setResult(2);
            this.finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.onPause");
        }

        // Cleared first, then a showing error dialog is dismissed so it does not outlive the
        // visible screen.
        started = false;

        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isInteractive();

        // A pause with the screen off is handled like leaving the app: the splash is hidden and
        // any running store check will stop.
        if (!isScreenOn) {
            AppLogger.debug(BaseActivity.TAG, "BaseFragmentActivity.onPause スリープ");
            this.backOrSleep = true;

            LinearLayout splashLayout = (LinearLayout) findViewById(R.id.bg_splash);
            if (splashLayout != null) {
                splashLayout.setVisibility(View.INVISIBLE);
                this.splashShown = false;
            }

        }
        paused = true;

        boolean flgHomepushed = this.getOiShareApplication().isHomePushed();
        int changeConfig = this.getChangingConfigurations();

        // autoReleaseSkip is set only for a pause with no known cause: not the home key, no
        // feature running, no settings or in-app transition pending, no resumeSkip, no
        // configuration change, and the screen on. release() then leaves the connection alone for
        // this pause.
        if (!flgHomepushed && !this.running && !this.openingSettings
                && !pendingTransition && !resumeSkip && changeConfig == 0 && isScreenOn) {
            this.autoReleaseSkip = true;
        }
        // Paired with the register call in onResume, so the receiver is active only while this
        // screen is in front.
        this.getOiShareApplication().unregisterDeviceHomeReceiver();

    }

    /**
     * Resets the per-visit state that onPause and onUserLeaveHint set.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.onResume");
        }

        this.backOrSleep = false;

        paused = false;

        this.started = true;
        // Reapplies the action bar margins in case the orientation changed while the screen was
        // paused.
        this.setActionBarIconSize(this.getResources().getConfiguration().orientation);
        this.getOiShareApplication().registerDeviceHomeReceiver();

        this.autoReleaseSkip = false;
        this.resumeSkip = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.onStop");
        }

        // The package of the concrete subclass decides whether stopping this screen may release
        // the connection.
        String pkgName = this.getClass().getPackage().getName();

        AppLogger.debugIfLoggable(TAG, TAG + ".onStop pkgName=" + pkgName);

        // settings, track and palette also match their subpackages through startsWith; the other
        // packages need an exact match. Screens directly in com.caldaro.oishare, or in any package
        // not listed, do not release on stop and reach release() through onDestroy.
        if (pkgName.equals("com.caldaro.oishare.edit")
                || pkgName.equals("com.caldaro.oishare.guide")
                || pkgName.startsWith("com.caldaro.oishare.settings")
                || pkgName.equals("com.caldaro.oishare.device")
                || pkgName.equals("com.caldaro.oishare.geolocation")
                || pkgName.equals("com.caldaro.oishare.help")
                || pkgName.equals("com.caldaro.oishare.info")
                || pkgName.startsWith("com.caldaro.oishare.track")
                || pkgName.startsWith("com.caldaro.oishare.palette")) {
            this.release();
        }

    }

    /**
     * Called when the user leaves the screen, for example with the home key. Unless a feature
     * launch is running, this is handled like sleep: the store check stops and the splash is
     * hidden.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (!this.running) {
            this.backOrSleep = true;

            LinearLayout splashLayout = (LinearLayout) findViewById(R.id.bg_splash);
            if (splashLayout != null) {
                splashLayout.setVisibility(View.INVISIBLE);
                this.splashShown = false;
            }
        }

        AppLogger.debugIfLoggable(TAG, "BaseFragmentActivity.onUserLeaveHint flgRun=" + this.running
                + " mbBackOrSleep=" + this.backOrSleep);
    }

    /**
     * Runs the superclass destroy without the release() call that onDestroy adds.
     */
    protected void onDestroyLater() {
        super.onDestroy();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.onDestroyLater");
        }

    }

    /**
     * Posts to the main looper, so BLE callbacks on other threads can call it. With a null or
     * empty reason, the generic message is used and OK goes to device connect. Otherwise the
     * reason is inserted into the message, and the button calls onDialogRetry before opening the
     * Wi-Fi settings. finish=true adds a Cancel button that calls onDialogCancel.
     */
    protected void showErrorDialog(String reason, boolean finish) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        BaseActivity.this);
                builder.setTitle(null);

                String message = BaseActivity.this.getResources().getString(
                        R.string.ble_connect_failed_msg, reason);
                if (reason == null || reason.isEmpty()) {
                    message = BaseActivity.this.getResources().getString(
                            R.string.ble_connect_failed_unreason_msg);
                    builder.setPositiveButton(R.string.alert_ok,
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BaseActivity.this.showDeviceConnectDefault();
                                }
                            });
                } else {
                    builder.setPositiveButton(R.string.blecommon_btn_wifi,
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BaseActivity.this.onDialogRetry();
                                    Utilities.showWifiSettings(BaseActivity.this);
                                }
                            });
                }
                builder.setMessage(message);
                builder.setCancelable(false);

                if (finish) {
                    builder.setNegativeButton(R.string.alert_cancel,
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BaseActivity.this.onDialogCancel();
                                }
                            });
                }

                // Only one error dialog is kept: a dialog that is still showing is dismissed
                // before the field is replaced.
                if (BaseActivity.this.dialog != null && BaseActivity.this.dialog.isShowing()) {
                    BaseActivity.this.dialog.dismiss();
                }
                BaseActivity.this.dialog = builder.create();
                BaseActivity.this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Utilities.setDefaultDialogFontSize(BaseActivity.this.dialog);
                    }
                });
                BaseActivity.this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BaseActivity.this.dialog = null;
                    }
                });
                BaseActivity.this.dialog.show();
            }
        });
    }

    /**
     * Hook run when the user picks the Wi-Fi button of the error dialog, before the Wi-Fi settings
     * open; it is empty here.
     */
    protected void onDialogRetry() {

    }

    /**
     * Hook for the error dialog's Cancel button, which exists only when showErrorDialog got
     * finish=true; it is empty here.
     */
    protected void onDialogCancel() {

    }

    /**
     * Decides whether leaving this screen should drop the application's connection. Each guard
     * returns early: the static transFinishOnce, a rotation, the screen being off, and a
     * remote-control screen still in the foreground. After these guards, the application release
     * is posted one second later, and only when no settings or in-app transition is pending, the
     * app is in the background, and onPause did not set autoReleaseSkip.
     */
    protected void release() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.release");
        }

        OIShareApplication application = this.getOiShareApplication();
        SettingsStore pref = application.getPreferences();

        if (transFinishOnce) {
            AppLogger.info(TAG, "TRANS_FINISH_ONCEがtrueなのでスキップします。");
            return;
        }

        //画面回転ならなにもしない
        if ((this.getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            AppLogger.debugIfLoggable(TAG, TAG + ".release 画面回転なら何もしない");
            return;
        }

        //スリープの場合にはreleaseしない
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as screen on, so the release checks continue.
        boolean isScreenOn = pm != null ? pm.isInteractive() : true;

        if (!isScreenOn) {
            AppLogger.debugIfLoggable(TAG, TAG + ".release スリープなら何もしない");
            return;
        }


        // リモコン＆前面表示である場合は、releaseさせない
        if (this.getClass().getSimpleName().contains("Remocon")
                && !application.isBackground()) {
            AppLogger.debugIfLoggable(TAG, "リモコン処理なので処理を抜けます。");
            return;
        }

        if (pref.getInt("num.stdNetId") < 0) {
            WifiSwitcher wifiSwitcher = application.getWifiSwitcher();
            boolean cnfState = pref.getBoolean("is.wifiEnable");
            boolean connected = wifiSwitcher.isConnectedToCameraAp();
        }

        // The conditions are read now; the posted task calls the application release without
        // testing them again.
        if (!openingSettings && !pendingTransition && this.getOiShareApplication().isBackground() && !this.autoReleaseSkip) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.getOiShareApplication().release();
                }
            }, 1000);
        }
    }


    /**
     * Sets equal top and bottom margins on the action bar home view, using the landscape or
     * portrait dimension. It returns early when that view is absent or its top margin already
     * matches, so repeated calls on resume do not change the layout params again.
     */
    protected void setActionBarIconSize(int orientation) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.setActionBarIconSize");
        }
        //アクションバーのホームのマージンを設定する。
        final View home = this.findViewById(android.R.id.home);

        if (null == home) {
            return;
        }
        Resources resources = this.getResources();
        int padding = 0;
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            padding = resources.getDimensionPixelSize(R.dimen.optionsmenu_padding_land);
        } else {
            padding = resources.getDimensionPixelSize(R.dimen.optionsmenu_padding_port);
        }

        // The cast throws ClassCastException if the parent gives the home view plain LayoutParams
        // instead of margin params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) home.getLayoutParams();
        if (params.topMargin == padding) {
            return;
        }

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "actionbar home margin. "
                    + "topMargin: " + params.topMargin
                    + " padding: " + padding
                    + " oriId: " + orientation
                    + " height: " + params.height
                    + " height2: " + home.getHeight());

        }

        params.topMargin = padding;
        params.bottomMargin = padding;
        home.setLayoutParams(params);
    }


    /**
     * With false, dispatchTouchEvent swallows events seen while several pointers are down, but
     * still passes single-finger events through.
     */
    protected void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /**
     * Stops after showing the storage error when storage is not ready. Otherwise it sets
     * pendingTransition at once, so a pause within the next second is not read as leaving. The
     * screen is launched one second later through the launcher chosen by launcherId; 14 and 15
     * also close this screen on result 1.
     */
    public void showActivityInformation(final int activityId, final boolean enableBack, final int launcherId) {
        AppLogger.debugIfLoggable(TAG, TAG + ".showActivityInformation");

        if (!isImgTransReady()) {
            return;
        }

        this.pendingTransition = true;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(getApplicationContext(), ActivityInformationActivity.class);
                intent.putExtra("ACTIVITY_ID", activityId);
                intent.putExtra("enable_back", enableBack);
                getLauncher(launcherId).launch(intent);
            }
        }, 1000);
    }

    protected void showConnectGuide() {
        String ssid = this.getOiShareApplication().getPreferences().getString("str.PairingCameraSsid");
        // Nothing opens until a camera has been paired, that is, until a pairing SSID is saved.
        if (Utilities.isEmpty(ssid)) {
            return;
        }

        // The slot flag is consumed once: it is cleared and logged as event 24 before the guide
        // opens.
        if (getOiShareApplication().isSlotFlag()) {
            getOiShareApplication().setSlotFlag(false);
            AnalyticsTracker.getInstance(getApplicationContext()).logEvent(24);
        }
        // Posting to the main looper lets callers on any thread open the guide.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaseActivity.this, ConnectGuideActivity.class);
                BaseActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Device connect with no caller package and the default launcher.
     */
    public void showDeviceConnectDefault() {
        this.showDeviceConnect(false, null, -1);
    }

    protected void showDeviceConnect(int launchId) {
        this.showDeviceConnect(false, null, launchId);
    }

    protected void showDeviceConnect(boolean fromOutside, String calledPackage, int launcherId) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showDeviceConnect");
        }

        if (!Utilities.hasCamera(this)) {
            // カメラが無い場合は手動設定画面を使う。
            this.showManualInput(fromOutside, calledPackage);
            return;
        }

        Intent intent = new Intent(this, DeviceConnectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The calling package is passed on only for launches from outside the app, and only when
        // it is not empty.
        if (fromOutside && !Utilities.isEmpty(calledPackage)) {
            intent.putExtra("IntentDataCalledPackage:", calledPackage);
        }

        // -1 means no launcher was given and becomes 1, which selects defaultLauncher.
        if (-1 == launcherId) {
            launcherId = 1;
        }
        getLauncher(launcherId).launch(intent);
    }

    /**
     * Runs the onReady hook, refreshes the Wi-Fi switcher's state, and resets retryCount to 0,
     * then starts the reachability check. Because of the reset, a run of failures makes 11
     * requests before the store page is opened anyway: each of the first ten errors raises the
     * count by one, and the eleventh error finds it at 10.
     */
    protected void showGooglePlayUpdate() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showGooglePlayOnDialog");
        }

        this.onReady();

        WifiSwitcher wifiSwitcher = this.getOiShareApplication().getWifiSwitcher();
        wifiSwitcher.onWifiStateChanged();

        this.retryCount = 0;

        String url = "market://details?id=com.caldaro.oishare";

        checkGooglePlayUrl(url);
    }

    protected void showGuide() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showGuide");
        }

        // SINGLE_TOP with CLEAR_TOP brings an existing help top screen forward and clears the
        // screens above it, instead of stacking another copy.
        Intent intent = new Intent(this, HelpTopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getLauncher(1).launch(intent);
    }

    /**
     * Debounced: a call within one second of the last launch opens nothing and clears
     * pendingTransition. Help number 1 opens the welcome screen, and any other number opens the
     * help screen; both screens get the number as an extra. On a first start the
     * IntentDataFirstStart: extra is set and no custom animation plays; otherwise the new screen
     * slides in from the bottom while this one fades. Each launch logs analytics event 7 with the
     * help number under key.
     */
    protected void showHelp(final int helpNumber, final int launcherId, final boolean firstFlg) {
        AppLogger.debugIfLoggable(TAG, TAG + ".showHelp helpNumber=" + helpNumber + " helpNumber=" + launcherId + " firstFlg=" + firstFlg);
        if (this.helpAllowed == false) {
            this.pendingTransition = false;
            return;
        }
        this.helpAllowed = false;

        // new Handler() binds to the calling thread's looper, so this method has to run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.helpAllowed = true;
            }
        }, 1000);

        Intent intent;

        if (helpNumber == 1) {
            intent = new Intent(this, WelcomeActivity.class);
        } else {
            intent = new Intent(this, HelpActivity.class);
        }
        intent.putExtra("IntentDataHelpNumber:", helpNumber);
        if (firstFlg) {
            intent.putExtra("IntentDataFirstStart:", true);
            getLauncher(launcherId).launch(intent);
        } else {
            getLauncher(launcherId).launch(intent);
            this.overridePendingTransition(
                    R.anim.activity_present_bottom_in,
                    R.anim.activity_fade_out);
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("key", helpNumber);
        AnalyticsTracker.getInstance(getApplicationContext()).logEventWithParams(7, params);
    }

    protected void showImgTrans() {
        this.showImgTrans(false);
    }

    /**
     * Opens image transfer only when a device is connected and the camera version is supported;
     * each failed check shows its own dialog. On both failure paths a pending slot flag is
     * consumed and logged as event 24, while startImageTrans logs event 23 on success. bNowRec is
     * passed to the screen as StopAutoTrans.
     */
    protected void showImgTrans(boolean bNowRec) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showImgTrans");
        }
        if (!this.isDeviceConnected()) {

            if (getOiShareApplication().isSlotFlag()) {
                getOiShareApplication().setSlotFlag(false);
                AnalyticsTracker.getInstance(getApplicationContext()).logEvent(24);
            }

            return;
        }
        if (!this.isCameraSupportVersion()) {
            this.showVersionErrorOnHome();

            if (getOiShareApplication().isSlotFlag()) {
                getOiShareApplication().setSlotFlag(false);
                AnalyticsTracker.getInstance(getApplicationContext()).logEvent(24);
            }


            return;
        }

        startImageTrans(bNowRec);
    }


    /**
     * Stops continuous BLE detection before leaving, as startRemoconConnect does, then opens the
     * transfer list through launcher 1.
     */
    private void startImageTrans(boolean bNowRec) {
        BleConnectManager bleConMgr = this.getOiShareApplication().getRemoteControl();
        if (bleConMgr != null && bleConMgr.isStartedDetect()) {
            bleConMgr.stopDetectContinuous(this.connectionListener);
        }

        Intent intent = new Intent(this, ImageTransListActivity.class);
        intent.putExtra("StopAutoTrans", bNowRec);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.getLauncher(1).launch(intent);

        if (this.getOiShareApplication().isSlotFlag()) {
            this.getOiShareApplication().setSlotFlag(false);
            AnalyticsTracker.getInstance(this.getApplicationContext()).logEvent(23);
        }
    }

    protected void showManualInput(boolean fromOutside, String calledPackage) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "HomeActivity.showManualInputActivity");
        }

        Intent intent = new Intent(this, ManualSettingActivity.class);
        if (fromOutside && !Utilities.isEmpty(calledPackage)) {
            intent.putExtra("IntentDataCalledPackage:", calledPackage);
        }
        getLauncher(1).launch(intent);

        // Set right after launch; the screen pauses later, so the flag is already in place for
        // onPause and release().
        this.pendingTransition = true;
    }

    /**
     * With touch enabled, every event passes straight through. With it disabled, down and up
     * events only update activePointerId before dispatch, and any other event seen while two or
     * more pointers are down is swallowed by returning true, which blocks pinch and other
     * multi-finger gestures.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.touchEnabled) {
            return super.dispatchTouchEvent(ev);
        }

        final int action = ev.getAction();
        int pointerCount = ev.getPointerCount();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // Reads the pointer index from the index bits of the action; a plain ACTION_UP
                // carries index 0.
                int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(actionIndex);
                if (this.activePointerId == pointerId) {
                    this.activePointerId = -1;
                }
                break;
            }
            default:
                if (pointerCount > 1) {
                    return true;
                }
        }

        // An ArrayIndexOutOfBoundsException from the view tree is logged, and the event is
        // reported as handled instead of crashing the screen.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException arrayOutEx) {
            System.gc();

            AppLogger.debugIfLoggable(TAG, "dispatchTouchEvent "
                    + "ArrayIndexOutOfBoundsException : "
                    + arrayOutEx.getLocalizedMessage());

            return true;
        }
    }

    protected void showMessage(String message) {
        this.showMessage(message, null);
    }

    /**
     * A null listener still gives an OK button, which just closes the dialog.
     */
    protected void showMessage(String message, DialogInterface.OnClickListener eventListener) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.label_ok, eventListener);

        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        alertDialog.show();
    }

    protected void showMessageVerErrOnHome() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showMessageVerErrOnHome");
        }

        // A finishing screen skips the dialog instead of showing it on a window that is going
        // away.
        if (this.isFinishing()) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "finishしているのでshowDialogはスキップします。");
            }
            return;
        }

        Resources rsrc = this.getResources();
        String message = rsrc.getString(R.string.alert_update_cam_firm_msg);
        String positive = rsrc.getString(R.string.alert_update_cam_firm_positive);
        String negative = rsrc.getString(R.string.label_ok);

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                BaseActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);

        // The positive button starts the store update flow through showGooglePlayUpdate.
        builder.setPositiveButton(positive, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(BaseActivity.TAG,
                            "BaseFragmentActivity.showMessageVerErrOnHome#OnClickListener.onClick#ok " + "DIALOG_VER_ERR");
                }
                BaseActivity.this.showGooglePlayUpdate();
            }
        });

        builder.setNegativeButton(negative, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(BaseActivity.TAG,
                            "BaseFragmentActivity.showMessageVerErrOnHome#OnClickListener.onClick#cancel " + "DIALOG_VER_ERR");
                }
                // The OK button only clears running, so another feature can be started.
                BaseActivity.this.running = false;
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        // The font size is applied after show(), once the dialog's views exist.
        Utilities.setDefaultDialogFontSize(dialog);
    }

    public void showChoiceDialog(int title, int message, DialogInterface.OnClickListener listener) {
        String strMessage = this.getResources().getString(message);
        // The firmware-update message gets the end message and, on a new line, the notice
        // appended; every other message is shown as given.
        if (R.string.alert_update_firm_msg == message) {
            strMessage = strMessage
                    + this.getResources().getString(R.string.alert_update_firm_end_msg) + "\n"
                    + this.getResources().getString(R.string.alert_update_firm_notice);
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BaseActivity.this);

        builder.setTitle(title);
        builder.setMessage(strMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.label_ok, listener);

        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        alertDialog.show();

    }

    public void showMessageDialog(String message, DialogInterface.OnClickListener listener) {

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BaseActivity.this);

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.label_ok, listener);

        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        alertDialog.show();

    }


    /**
     * With Bluetooth on, as the BLE manager reports it, and a camera detected, this goes straight
     * to showRemoconConnect. Otherwise a camera that is detected but not paired gets the NFC note,
     * and the flags are cleared. If no camera is detected, the Wi-Fi connection must be present
     * and one-time Wi-Fi must be off; each failed check shows a dialog and stops the flow. No BLE
     * manager counts as Bluetooth off with nothing detected.
     */
    protected void showRemocon(String mode) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showRemocon");
        }

        boolean bluetoothFlag;
        boolean bDetected = false;
        boolean bPairing = false;

        BleConnectManager bleConMgr = this.getOiShareApplication().getRemoteControl();
        if (bleConMgr != null) {
            bDetected = bleConMgr.isDetected();
            bPairing = bleConMgr.isPairingFlag();
            bluetoothFlag = bleConMgr.isBluetoothFlag();

        } else {
            bluetoothFlag = false;
        }

        AppLogger.debugIfLoggable(TAG, TAG + ".showRemocon bDetected=" + bDetected
                + " bluetoothFlag=" + bluetoothFlag
                + " bPairing=" + bPairing);

        if (!bluetoothFlag || !bDetected) {
            if (bDetected && !bPairing) {
                showMessage(getString(R.string.alert_dialog_msg_nfc_note));
                this.running = false;
                this.pendingTransition = false;
                return;
            }
            if (!this.isDeviceConnectedForRemocon()) return;
            if (this.showOnetimeDialog()) return;
        }
        this.showRemoconConnect(mode);
    }

    /**
     * Returns true when the Wi-Fi switcher knows a device name, and defers to
     * isDeviceConnectedInit when a paired SSID is saved. Otherwise it shows the not-connected
     * dialog and returns false, leaving the next step to the dialog's buttons: device connect, the
     * Wi-Fi panel, or just closing.
     */
    protected boolean isDeviceConnectedForRemocon() {
        OIShareApplication application = this.getOiShareApplication();

        String ssid = null;

        WifiSwitcher wifiSwitcher = application.getWifiSwitcher();
        ssid = wifiSwitcher.getDeviceName();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.isDeviceConnectedForRemocon "
                    + "deviceName: " + ssid);
        }

        if (ssid != null) {
            return true;
        }

        if (!Utilities.isEmpty(application.getPreferences().getString(
                "str.PairingCameraSsid"))) {
            return this.isDeviceConnectedInit();
        }

        boolean anyCamera = Utilities.hasCamera(BaseActivity.this);
        Resources resources = this.getResources();
        String message = resources.getString(R.string.blecommon_not_connected_msg);
        // Without a camera, the positive button is labelled as manual connect. Both labels call
        // showDeviceConnectDefault, which itself falls back to manual input on such devices.
        String positive = anyCamera ? resources.getString(R.string.alert_ok)
                : resources.getString(R.string.alert_manually_connect);
        String negative = resources.getString(R.string.label_ok);
        String neutral = resources.getString(R.string.blecommon_btn_wifi);


        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.this.showDeviceConnectDefault();
            }
        });
        builder.setNeutralButton(neutral, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.this.startActivity(new Intent("android.settings.panel.action.WIFI"));
            }
        });
        builder.setNegativeButton(negative, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // builder.show() creates and shows the dialog in one step, so the font can be set right
        // after it.
        android.app.AlertDialog dialog = builder.show();
        Utilities.setDefaultDialogFontSize(dialog);

        return false;
    }


    protected void showRemoconConnect(String mode) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showRemoconConnect");
        }

        boolean isRemocon22 = this.getOiShareApplication().getPreferences().getBoolean(
                "is.remocon.22");
        // Only "confirm" mode can show the mode choice, and only when is.remocon.22 is set or the
        // camera support version is below 2.2, for example 2.0. Any other mode, or confirm on a
        // 2.5 camera without that preference, starts the remote-control screen directly with the
        // given mode.
        if (mode.equals("confirm") && (isRemocon22 || 2.2 > this.getOiShareApplication().getCameraSupportVersionNumber())) {
            this.showSelectRemoconModeDialog();
        } else {
            this.startRemoconConnect(mode);
        }

    }

    protected void showSettings() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showSettings");
        }

        // SINGLE_TOP with CLEAR_TOP brings an existing settings screen forward instead of stacking
        // another copy.
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getLauncher(1).launch(intent);

    }

    protected void showTransferToOiTrack() {
        this.showTransferToOiTrack(false);
    }

    protected void showTransferToOiTrack(boolean nowRec) {

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.showTransferToOiTrack");
        }

        Intent intent = new Intent(this, TrackMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // nowRec is passed to the track screen as StopAutoTrans.
        intent.putExtra("StopAutoTrans", nowRec);

        getLauncher(1).launch(intent);

        // running is cleared right after the launch, so another feature can be started from this
        // screen.
        this.running = false;
    }

    /**
     * Hook run at the start of showGooglePlayUpdate; it is empty here.
     */
    protected void onReady() {
    }

    public boolean isStarted() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.isStarted");
        }
        return this.started;
    }

    /**
     * Called only for the changes the manifest lets the activity handle itself; it reapplies the
     * action bar margins for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.onConfigurationChanged");
        }
        super.onConfigurationChanged(newConfig);

        this.setActionBarIconSize(newConfig.orientation);

        Utilities.applyNaturalOrientation(this);
    }

    /**
     * Polls once a second on the main looper until any Wi-Fi is connected. The counter is raised
     * before each repeat, and error runs once it passes 10; starting from 0, that is the 12th
     * check, about 11 seconds in, and the counter is reset. Once Wi-Fi is connected, the counter
     * is also reset, and success runs if the SSID contains -P-, failed otherwise.
     */
    public void checkEasyConnectCameraAP(final Runnable success, final Runnable failed, final Runnable error) {

        AppLogger.debugIfLoggable(TAG, TAG + ".checkEasyConnectCameraAP");

        if (10 < this.easyConnectRetry) {
            this.easyConnectRetry = 0;
            error.run();
            return;
        }

        WifiSwitcher wifiSwitcher = this.getOiShareApplication().getWifiSwitcher();
        boolean isConnect = wifiSwitcher.isWifiConnectedAny();

        if (!isConnect) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.easyConnectRetry++;
                    BaseActivity.this.checkEasyConnectCameraAP(success, failed, error);
                }
            }, 1000);
            return;
        }
        this.easyConnectRetry = 0;

        String connectedSsid = wifiSwitcher.getConnectedSsid();
        if (connectedSsid.contains("-P-")) {
            success.run();
        } else {
            failed.run();
        }
    }

    /**
     * firstFlg is only logged; the welcome screen opens the same way in both cases.
     */
    protected void showWelcome(boolean firstFlg) {

        AppLogger.debugIfLoggable(TAG, TAG + ".showWelcome bFirst=" + firstFlg);

        Intent intent = new Intent(BaseActivity.this, WelcomeActivity.class);
        getLauncher(1).launch(intent);
    }

    /**
     * Asks the storage check for 0 bytes, using the SD card choice from the settings. State 1
     * fails: the storage error is shown, running is cleared, and false is returned. Any other
     * state passes.
     */
    public boolean isImgTransReady() {
        boolean useSd = this.getOiShareApplication().getPreferences().getBoolean("settings.imgTransUseSd");
        int storageState = Utilities.checkStorageState(0L, getApplicationContext(), useSd);
        if (storageState == 1) {
            Utilities.showStorageStateError(this, storageState);
            this.running = false;
        }
        return storageState != 1;
    }

    /**
     * True when the saved security type is not allowed on this phone, but the phone is already on
     * the camera's access point.
     */
    public boolean isSecureWifiAvailable() {
        WifiSwitcher wifiSwitcher = this.getOiShareApplication().getWifiSwitcher();

        boolean applicable = !isWifiSecurityAllowed() && wifiSwitcher.isConnectedToCameraAp();

        return applicable;
    }

    public boolean isWifiSecurityAllowed() {
        final SettingsStore pref = this.getOiShareApplication().getPreferences();
        // Reads the saved camera security type as an int under its str. key, then applies the rule
        // of isWifiSecurityTypeAllowed to it.
        int securityType = pref.getInt("str.wifi.Security.Type");

        return isWifiSecurityTypeAllowed(securityType);
    }

    /**
     * WPA3 support is queried on SDK Q and later. Earlier SDK levels are assumed to support it. Type
     * 2 is allowed only with that support, and every other type is always allowed.
     */
    public boolean isWifiSecurityTypeAllowed(int securityType){

        final boolean isOk = true;

        int sdk = Build.VERSION.SDK_INT;

        WifiManager manager = (WifiManager) this.getOiShareApplication().getSystemService(Context.WIFI_SERVICE);
        boolean wpa3Support = Build.VERSION_CODES.Q <= sdk ? manager.isWpa3SaeSupported() : isOk;

        return (2 != securityType || wpa3Support);

    }

    public boolean isWifiSecurityOrConnected() {
        WifiSwitcher wifiSwitcher = this.getOiShareApplication().getWifiSwitcher();

        // True when the phone can join the camera by itself, or is already joined to it.
        boolean applicable = isWifiSecurityAllowed() || wifiSwitcher.isConnectedToCameraAp();

        return applicable;
    }

    public boolean isSupportBleShutter() {
        CameraInfo cameraInfo = this.getOiShareApplication().getCameraSession();
        // A missing camera session or function list counts as no support.
        List<String> funcList = cameraInfo != null ? cameraInfo.getFuncList() : null;
        boolean bleShutter = funcList != null && funcList.contains("BleShutter");

        AppLogger.debugIfLoggable(TAG, TAG + ".isSupportBleShutter bBleShutter=" + bleShutter);

        return bleShutter;
    }

    public boolean isSupportBleLocation() {
        CameraInfo cameraInfo = this.getOiShareApplication().getCameraSession();
        // Same null handling as isSupportBleShutter, but for the BleLocation function.
        List<String> funcList = cameraInfo != null ? cameraInfo.getFuncList() : null;
        boolean bleLocation = funcList != null && funcList.contains("BleLocation");

        AppLogger.debugIfLoggable(TAG, TAG + ".isSupportBleLocation bBleLocation=" + bleLocation);

        return bleLocation;
    }

    /**
     * Returns false only when a consent has been recorded (the checked version and the state are
     * both above 0), the policy version is 2, and the case is not state 2 with a checked version
     * that differs from this app's version code. For example, version 2, state 2, checked 40 and
     * app 41 give true, while state 1 with the same numbers gives false. A value of 0 for the
     * checked version or the state gives true.
     */
    protected boolean isPrivacyPolicyUpdateNeeded() {

        final SettingsStore pref = getOiShareApplication().getPreferences();

        int privacyPolicyVer = pref.getInt("is.privacyPolicyVer");
        int privacyPolicyState = pref.getInt("is.privacyPolicyState");
        int privacyPolicyCheckedVer = pref.getInt("is.privacyPolicyCheckedVer");
        int appVersionCode = 0;

        PackageManager packageManger = this.getApplication().getPackageManager();
        try {
            // Math.toIntExact throws ArithmeticException if the long version code does not fit in
            // an int; a failed package lookup leaves appVersionCode at 0.
            appVersionCode = Math.toIntExact(packageManger.getPackageInfo(this.getPackageName(), 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (0 < privacyPolicyCheckedVer && 0 < privacyPolicyState) {
            if (2 != privacyPolicyVer) {
                return true;
            } else if (2 == privacyPolicyState && privacyPolicyCheckedVer != appVersionCode) {
                return true;

            } else {
                return false;
            }
        }

        return true;
    }

    public OIShareApplication getOiShareApplication() {
        return (OIShareApplication) getApplication();
    }

    /**
     * An unknown camera version passes. Otherwise the app's versionName is cut to major.minor,
     * raised by 4, and compared with the camera version. For example, camera 5.1 and app 1.2.3
     * give 1.2 + 4 = 5.2, a difference of 0.1, so true; camera 5.3 gives a negative difference, so
     * false.
     */
    public boolean isCameraSupportVersion() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "BaseFragmentActivity.isCameraSupportVersion");
        }

        String cameraSupportVer = this.getOiShareApplication().getCameraSupportVersion();
        if (cameraSupportVer == null) {
            return true;
        }

        final PackageManager packageManager = getPackageManager();
        String appVerOrg = null;
        String appVer = null;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            appVerOrg = packageInfo.versionName;
            String[] verArray = appVerOrg.split("\\.");

            // A name without a dot is used whole; for example, 3 stays 3.
            if (verArray.length <= 1) {
                appVer = verArray[0];
            } else if (1 < verArray.length) {
                appVer = verArray[0] + "." + verArray[1];
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.errorWithCause(TAG, "エラーが起こりました。", e);
            appVer = "";
        }

        Float cameraVerNum = Float.valueOf(cameraSupportVer);
        Float appVerNum = Float.valueOf(appVer) + 4.0F;
        Float diffValNum = appVerNum - cameraVerNum;
        // Equal versions count as supported, because a difference of 0 gives true.
        boolean diffChk = !(diffValNum < 0.0F);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(BaseActivity.TAG, "バージョンの比較。"
                    + " cameraVer: " + cameraSupportVer
                    + " appVerOrg: " + appVerOrg
                    + " appVer: " + appVer
                    + " cameraVerNum: " + cameraVerNum
                    + " appVerNum: " + appVerNum
                    + " diffValNum: " + diffValNum);
        }

        return diffChk;
    }

    /**
     * Follows the same flow as isDeviceConnectedForRemocon, with its own texts. The message
     * depends on whether the device has a camera, and the Wi-Fi button goes through
     * Utilities.showWifiSettings.
     */
    protected boolean isDeviceConnected() {
        OIShareApplication application = this.getOiShareApplication();

        String ssid = null;

        WifiSwitcher wifiSwitcher = application.getWifiSwitcher();
        ssid = wifiSwitcher.getDeviceName();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG,
                    "BaseFragmentActivity.isDeviceConnected " + "deviceName: " + ssid);
        }

        if (ssid != null) {
            return true;
        }

        Resources resources = this.getResources();

        if (!Utilities.isEmpty(application.getPreferences().getString(
                "str.PairingCameraSsid"))) {
            return this.isDeviceConnectedInit();
        }

        final boolean anyCamera = Utilities.hasCamera(BaseActivity.this);
        int message = anyCamera ? R.string.device_conect_msg_init
                : R.string.device_conect_msg_init_for_unsupported;
        int positive = anyCamera ? R.string.alert_ok
                : R.string.alert_manually_connect;
        String negative = resources.getString(R.string.label_ok);
        String neutral = resources.getString(R.string.blecommon_btn_wifi);


        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                BaseActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(BaseActivity.TAG,
                            "BaseFragmentActivity.isDeviceConnected#OnClickListener.onClick#ok");
                }
                BaseActivity.this.showDeviceConnectDefault();
            }
        });
        // With a null listener, the button just closes the dialog.
        builder.setNegativeButton(negative, (OnClickListener) null);
        builder.setNeutralButton(neutral, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(BaseActivity.TAG,
                            "BaseFragmentActivity.isDeviceConnected#OnClickListener.onClick#ok");
                }
                Utilities.showWifiSettings(BaseActivity.this);
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        Utilities.setDefaultDialogFontSize(dialog);

        return false;
    }

    /**
     * Reached once a camera has been paired. If no device name is known, it shows only a notice
     * with a single OK button and returns false.
     */
    protected boolean isDeviceConnectedInit() {
        OIShareApplication application = this.getOiShareApplication();

        String ssid = null;

        WifiSwitcher wifiSwitcher = application.getWifiSwitcher();
        ssid = wifiSwitcher.getDeviceName();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG,
                    "BaseFragmentActivity.isDeviceConnectedInit " + "deviceName: "
                            + ssid);
        }

        if (ssid != null) {
            return true;
        }

        Resources resources = this.getResources();
        int message = R.string.device_conect_msg_easyconnect;
        String negative = resources.getString(R.string.label_ok);

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                BaseActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(negative, (OnClickListener) null);

        Dialog dialog = builder.create();
        dialog.show();
        Utilities.setDefaultDialogFontSize(dialog);

        return false;
    }

    public void openWifiSettings() {
        // Android Q and later open the Wi-Fi panel over the app; earlier versions open the full
        // Wi-Fi settings screen.
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * Untyped form of getLauncher for callers that pass a request code.
     */
    protected androidx.activity.result.ActivityResultLauncher getActivityLauncher(int requestCode) {
        return getLauncher(requestCode);
    }

    protected androidx.activity.result.ActivityResultLauncher<Intent> getLauncher(int nextDestination) {
        // 14 と 15 は、結果コードが 1 なら終了するランチャーを使う。
        if (14 == nextDestination || 15 == nextDestination) {
            return secondaryLauncher;
        } else {
            return defaultLauncher;
        }
    }


    /**
     * Screens that hold resources override this; the base has none to release.
     */
    @Override
    protected void releaseResources() {
        releaseConnector();
    }

    /** The screen's camera connector; screens that hold one override this. */
    protected void releaseConnector() {
    }

    public OIShareApplication getOiShareApp() {
        return getOiShareApplication();
    }

    /** The help button: the help top screen. */
    protected void showHelp() {
        showGuide();
    }

    /** A help topic; see showHelp(int, int, boolean). */
    protected void showGuide(int helpNumber, int launcherId, boolean firstFlg) {
        showHelp(helpNumber, launcherId, firstFlg);
    }

    protected void showEasyConnect() {
        showDeviceConnectDefault();
    }

    protected void showCameraConnect() {
        showConnectGuide();
    }

    protected void showAddLocation() {
        showTransferToOiTrack();
    }

    protected void showLogInfo(boolean nowRec) {
        showTransferToOiTrack(nowRec);
    }

    protected void showImgTransOption(boolean bNowRec, Object option) {
        showImgTrans(bNowRec);
    }

    protected void showFirmwareUpdate() {
        Intent intent = new Intent(this, com.caldaro.oishare.settings.firmup.FirmupCameraInfoActivity.class);
        getLauncher(1).launch(intent);
    }

    public void startWifiSettings() {
        openWifiSettings();
    }

    /** Same as {@link #checkEasyConnectCameraAP(Runnable, Runnable, Runnable)}. */
    public void startManualWifiConnect(Runnable success, Runnable failed, Runnable error) {
        checkEasyConnectCameraAP(success, failed, error);
    }

    /** The app may join the camera itself only when the camera's Wi-Fi security type is allowed. */
    public boolean canAutoConnectWifi() {
        return isWifiSecurityAllowed();
    }

    /** Same as {@link #canAutoConnectWifi()}: false sends the user to the Wi-Fi settings. */
    public boolean isWifiSecurityUnsupported() {
        return canAutoConnectWifi();
    }

    /** Same as {@link #showChoiceDialog(int, int, DialogInterface.OnClickListener)}. */
    public void showConfirmDialog(int title, int message, DialogInterface.OnClickListener listener) {
        showChoiceDialog(title, message, listener);
    }

    /** Same as {@link #openWifiSettings()}. */
    public void openWifiPanel() {
        openWifiSettings();
    }

    /** True when the active network is the mobile (cellular) one. */
    public boolean isMobileNetworkActive() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network gives null capabilities, and so false.
        android.net.NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Set while the home screen is paused by a screen it started itself (a system panel or
     * dialog); that pause and the next resume keep the connect flow. Cleared on stop.
     */
    protected boolean isExternalPause = false;

    /** While set, the home load view stays shown after resume. Cleared on an activity result. */
    protected boolean keepHomeLoad = false;

    /** A wait dialog that leaving the home screen dismisses together with the Wi-Fi link. */
    protected Dialog waitDialog = null;

    /** The home screen was finished with the Back key. */
    protected boolean isFinishByBack = false;

    protected void showVersionErrorOnHome() {
        showMessageVerErrOnHome();
    }

    /** The app start checks have finished and this screen is resumed. */
    protected boolean isAppStarted() {
        return isStarted();
    }

    /** The saved camera Wi-Fi security lets the app connect by itself (no settings round trip). */
    public boolean canConnectWifiDirectly() {
        return canAutoConnectWifi();
    }

    /** The camera supports BLE release (the BLE shutter). */
    protected boolean isBleReleaseReady() {
        return isSupportBleShutter();
    }

    /** After a location log has been stopped and saved: its activity information screen. */
    protected void shareLog(int activityId, boolean enableBack, int launcherId) {
        showActivityInformation(activityId, enableBack, launcherId);
    }

    /** The phone is on the camera's access point. */
    public boolean isCameraWifiConnected() {
        return getOiShareApplication().getWifiSwitcher().isConnectedToCameraAp();
    }
}
