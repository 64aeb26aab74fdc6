/*
 * Connects the phone to a camera's Wi-Fi access point that the user picks by hand in the system
 * Wi-Fi settings. A tap opens those settings and marks the screen as leaving for them. onPause
 * turns that mark into returningFromSettings, and onResume then starts checkConnectWifi. That
 * method polls once a second until some Wi-Fi is connected, then hands the current SSID to a
 * WifiConnector. The connector's callbacks either store the camera and open
 * ConnectCompleteActivity, or release the connector and show an error dialog. In BLE mode, the one
 * chosen by the isBleConnected extra, leaving needs confirmation through a cancel dialog. In
 * non-BLE mode, leaving finishes with RESULT_OK straight away.
 */
package com.caldaro.oishare.device;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import app.util.AppLog;
import app.util.AppSettings;
import app.util.AppUtil;
import app.wifi.WifiConnector;
import app.wifi.WifiSwitcher;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser;
import com.caldaro.oishare.R;
import com.caldaro.oishare.service.DeviceLogServiceConnector;

/**
 * カメラとWi-Fi接続する。
 */
public class WifiSettingActivity extends BaseFragmentActivity {
    private static final String TAG = "WifiSettingActivity";
    /**
     * Set once in onCreate from the isBleConnected extra. It picks the title, whether existing
     * connections are reset, and how the back and home keys behave.
     */
    private boolean bleConnected = false;
    /**
     * True only when the last pause came from the Wi-Fi settings tap. onResume reads it to decide
     * whether to start connecting.
     */
    private boolean returningFromSettings = false;
    /**
     * Set by the settings tap and cleared at each onResume. onPause copies it into
     * returningFromSettings.
     */
    private boolean resumeFromSettings = false;
    private int counter = 0;
    /** 「カメラのwi-fiをタップしました」処理を二度としない */
    private boolean tapHandled = false;
    /**
     * Only guards tapHandled inside the tap handler. Other code reads and writes that field
     * without it.
     */
    private Object lock = new Object();

    private WifiConnector connectHelper = null;
    /**
     * Runs the one-second retries of checkConnectWifi on the main thread. onDestroy removes them.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());


    // 接続パラメータ。
    private int attemptCount = 0;
    /**
     * One instance, rewritten on each connect attempt.
     */
    private QrCodeParser.QrInfo connectParams = new QrCodeParser.QrInfo();

    /**
     * 起動した画面の結果を処理する
     */
    private void onWifiResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        // Code 2 is passed on to the caller with setResult(2) before finishing.
        if (2 == resultCode) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "WifiSettingActivity.ActivityResultCallback RESULT_HOME");
            }
            setResult(2);
            finish();
        } else if (data != null) {
            String state = data.getStringExtra("IntentDataWiFiSettingState");
            // A Cancel state from the launched screen clears returningFromSettings, so the next
            // onResume does not start a connect attempt.
            if (state != null && state.equals("Cancel")) {
                returningFromSettings = false;
            }
        }
    }
    /** 登録画面呼び出しは毎回これを使う */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new StartActivityForResult(), result -> onWifiResult(result));
    /**
     * Every request code returns the same launcher, so ConnectCompleteActivity results land in
     * onWifiResult.
     */
    @Override
    protected ActivityResultLauncher<Intent> getLauncher(int requestCode) {
        return resultLauncher;
    }

    /** Wi-Fi接続を確認し、カメラへの接続を開始する */
    private void checkConnectWifi() {
        AppLog.debugIfLoggable(TAG, TAG + ".checkConnectWifi");
        getOiShareApplication().setCameraSendFlag(false);
        // attemptCount goes up by one per failed poll. Calls with counts 0 to 10 can retry, and
        // the call that sees 11 times out, giving about 11 one-second waits.
        if (10 < attemptCount) {
            handleConnectTimeout();
            return;
        }
        WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
        // No Wi-Fi yet: count this attempt and check again after 1000 ms.
        if (!wifiSwitcher.isWifiConnectedAny()) {
            // Wifi未接続
            attemptCount++;
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConnectWifi();
                }
            }, 1000);
            return;
        }
        // In non-BLE mode, any existing remote-control link, stored camera connection and device
        // log service are torn down before the new connection.
        if (!bleConnected) {
            resetWifiState();
        }
        String ssid = wifiSwitcher.getConnectedSsid();
        connectParams.ssid = ssid;
        // There is no password, and networkId -1 is passed, because the phone is already joined to
        // this network through system settings.
        connectParams.password = null;
        connectParams.networkId = -1;
        connectParams.securityType = getSecurityType(ssid);
        // The connector is created lazily: a 60000 ms timeout, manual-connect mode, and
        // connectCallback as its listener. Every terminal path sets it back to null.
        if (null == connectHelper) {
            connectHelper = new WifiConnector(getApplicationContext(),
                    getOiShareApplication(), 60000L);
            connectHelper.setManualConnect(true);
            connectHelper.setListener(connectCallback);
        }

        connectHelper.connect(connectParams);
        // interface実装で通知されるだけ。
    }

    /** 接続を中止してエラーダイアログを表示する */
    private void handleConnectTimeout() {
        // Shared by the poll limit and by connector timeouts or failures. It drops the connector
        // and shows the error dialog.
        AppLog.debugIfLoggable(TAG, TAG + ".connetcTimeout");
        if (connectHelper != null) {
            connectHelper.cancel();
            connectHelper.release();
            connectHelper = null;
        }
        showWifiErrorDialog();
    }

    /** 既存のカメラ接続を解除する */
    private void resetWifiState() {
        // disconnect
        BleConnectManager manager = getOiShareApplication().getRemoteControl();
        // The remote control is disconnected only when it reports a connection.
        if (manager.isConnected()) {
            manager.disconnect();
        }
        OIShareApplication app = getOiShareApplication();
        app.getPreferences().clearCameraConnection();
        DeviceLogServiceConnector serviceManager = app.getServiceManager();
        if (serviceManager.isRunningDeviceLogService()) {
            serviceManager.stopBleService(1);
        }
        getOiShareApplication().clearFirmDir();
    }

    private int getSecurityType(String ssid) {
        // Defaults to 1, and also returns 1 for a null SSID. It returns 2 only when the conditions
        // below hold.
        int securityType = 1;
        if (ssid == null) {
            securityType = 1;
            return securityType;
        }
        // WiFi認証方式の取得
        WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
        String security = wifiSwitcher.getScanCapabilities(ssid);
        // Android 10 でSAE(WPA3)の場合
        if(Build.VERSION_CODES.Q == Build.VERSION.SDK_INT) {
            if (!AppUtil.isEmpty(security) && security.contains("SAE")) {
                securityType = 2;
            }
        }
        return securityType;
    }



    /** 登録キャンセル確認ダイアログ */
    private void showCancelDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // The Yes label is on the negative button, and it performs the teardown. No, on the
        // positive button, only dismisses.
        builder.setNegativeButton(R.string.Common_Yes,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getOiShareApplication().getHttpClient().disconnect();
                        getOiShareApplication().getPreferences().clearCameraConnection();
                        // RESULT_OK with no Intent makes ManualSettingActivity's onWifiResult do
                        // nothing.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
        builder.setPositiveButton(R.string.Common_No, null);
        builder.setMessage(R.string.PairingSettings_CancelRegister_msg);

        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);

        d.show();
        AppUtil.setDefaultDialogFontSize(d);
    }

    private AlertDialog errorDialog = null;
    private void showWifiErrorDialog() {
        // No dialog is created once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        setConnectingUi(false);
        // If an error dialog is already visible, it is reused so that repeated failures stack at
        // most one.
        if (null != errorDialog && errorDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.WiFiErrorDialog_msg);
        builder.setPositiveButton(R.string.Dialog_OK, null);
        errorDialog = builder.create();
        errorDialog.setCanceledOnTouchOutside(false);

        errorDialog.show();
        AppUtil.setDefaultDialogFontSize(errorDialog);
    }

    /**
     * WifiConnectorからの接続結果
     */
    private WifiConnector.WifiConnectListener connectCallback = new WifiConnector.WifiConnectListener() {
        /** 接続が完了したときの処理 */
        private void saveConnectedCamera() {
            // Success path: binds the app to the Wi-Fi network, stores the network id, SSID,
            // security type and device name as the pairing camera with manual-connect true, then
            // opens ConnectCompleteActivity.
            getOiShareApplication().bindWifiNetwork();
            setConnectingUi(false);
            WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
            int wifiNetId = wifiSwitcher.getConnectedNetworkId();
            String wifiSsid = wifiSwitcher.getConnectedSsid();
            AppSettings prefs = getOiShareApplication().getPreferences();
            String camName = wifiSwitcher.getDeviceName();

            prefs.putInt("num.wifiNetId", wifiNetId);
            prefs.putString("str.wifi.camera.ssid", wifiSsid);
            // A null password is stored, matching the password-less connect in checkConnectWifi.
            prefs.putString("str.wifi.camera.password", null);
            prefs.putInt("str.wifi.Security.Type", getSecurityType(wifiSsid));
            prefs.putString("str.PairingCameraSsid", wifiSsid);
            prefs.putString("str.PairingCameraName", camName);
            prefs.putBoolean("is.wifiManualConnect", true);
            pendingTransition = true;
            Intent intent = new Intent(WifiSettingActivity.this, ConnectCompleteActivity.class);
            // The completion screen's result returns through the shared launcher to onWifiResult.
            getLauncher(1).launch(intent);
        }

        /** エラー時の終了処理 */
        private void abandonConnectAttempt() {
            // Error path after the access point check. The cancel path below runs the same steps,
            // so the same error dialog shows in both cases.
            setConnectingUi(false);
            if (null != connectHelper) {
                connectHelper.cancel();
                connectHelper.release();
                connectHelper = null;
            }
            showWifiErrorDialog();
        }

        /** キャンセル時の終了処理 */
        private void abandonConnectOnCancel() {
            setConnectingUi(false);
            if (null != connectHelper) {
                connectHelper.cancel();
                connectHelper.release();
                connectHelper = null;
            }
            showWifiErrorDialog();
        }


        @Override
        public void onConnectionFailed(int errorType) {
            AppLog.debugIfLoggable(TAG, TAG + ".connectWiFi connectHelper onConnectionFailed");
            // Error type -2 shows a confirm dialog instead of the Wi-Fi error dialog, and releases
            // the connector directly. Any other type goes through handleConnectTimeout.
            if (-2 == errorType) {
                setConnectingUi(false);
                AppUtil.showConfirmDialog(WifiSettingActivity.this, null);
                if (null != connectHelper) {
                    connectHelper.cancel();
                    connectHelper.release();
                    connectHelper = null;
                }
            } else {
                handleConnectTimeout();
            }
        }

        @Override
        public void onConnectTimeout() {
            AppLog.debugIfLoggable(TAG, TAG + ".connectWiFi connectHelper onConnectTimeout");
            handleConnectTimeout();
        }

        @Override
        public void onConnectCameraAp() {
            AppLog.debugIfLoggable(TAG, TAG + ".connectWiFi connectHelper onConnectCameraAP");
            // The connector is released before the check, so no later callback from it reaches
            // this listener.
            if (null != connectHelper) {
                connectHelper.cancel();
                connectHelper.release();
                connectHelper = null;
            }
            // connected Camera
            checkEasyConnectCameraAP(() -> saveConnectedCamera(), () -> abandonConnectAttempt(), () -> abandonConnectOnCancel());
        }

        @Override
        public void onAccessDeniedAp(String ssid, int count) {
            AppLog.debugIfLoggable(TAG, TAG + ".connectWiFi connectHelper onAccessDeniedAP");
            // A denied access point ends the attempt the same way as an error: release, then the
            // error dialog.
            if (null != connectHelper) {
                connectHelper.cancel();
                connectHelper.release();
                connectHelper = null;
            }
            showWifiErrorDialog();
        }

        @Override
        public void onChangeWifi(boolean getWifiEnabled) {
            // Only logs. A Wi-Fi state change does not affect a running attempt.
            AppLog.debugIfLoggable(TAG, TAG + ".connectWiFi connectHelper onChangeWifi");
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "WifiSettingActivity.onCreate");
        }
        setContentView(R.layout.activity_registersettings2);

        Intent intent = getIntent();
        // Defaults to false when the extra is missing.
        bleConnected = intent.getBooleanExtra("isBleConnected", false);
        ActionBar actionBar = getActionBar();
        String strTitle =  !bleConnected ? getResources().getString(R.string.RegisterSettings_Title) :
                getResources().getString(R.string.CameraSetting_Title);
        actionBar.setTitle(strTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.button_open_wifi_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // 2重タップは許容しない
                synchronized (lock) {
                    if (tapHandled) {
                        return;
                    }
                    tapHandled = true;
                }
                getOiShareApplication().getHttpClient().disconnect();
                // Marks the coming pause as a trip to system settings, which onPause turns into
                // returningFromSettings.
                resumeFromSettings = true;
                AppUtil.showWifiSettings(WifiSettingActivity.this);

            }
        });
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In BLE mode the back key only opens the cancel dialog and returns false. Otherwise
            // the screen finishes with RESULT_OK and no data.
            if (bleConnected) {
                showCancelDialog();
                return false;
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            // The Up button follows the same rules as the back key.
            if (bleConnected) {
                showCancelDialog();
                return false;
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // returningFromSettings becomes true only for a pause caused by the settings tap. Any
        // other pause clears it.
        if (resumeFromSettings) {
            returningFromSettings = true;
        } else {
            returningFromSettings = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here, so only the pause right after a tap counts as leaving for settings.
        resumeFromSettings = false;
        tapHandled = false;
        if (returningFromSettings) {
            // When auto-rotation is on, only the Wi-Fi dialog is shown and no connect attempt
            // starts on this resume.
            if (AppUtil.isAutoRotationOn(this.getApplication())) {
                showNoWifiDialog();
                return;
            }

            setConnectingUi(true);
            // The poll counter restarts at 0, so each return from settings gets a full set of
            // retries.
            attemptCount = 0;
            checkConnectWifi();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending retries are removed so that checkConnectWifi never runs after destruction. Then
        // any live connector is cancelled and released.
        retryHandler.removeCallbacksAndMessages(null);
        if (null != connectHelper) {
            connectHelper.cancel();
            connectHelper.release();
            connectHelper = null;
        }
        super.onDestroy();
    }

    private void showNoWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.Common_WifiDialog_msg);
        builder.setPositiveButton(R.string.Dialog_OK,null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        AppUtil.setDefaultDialogFontSize(dialog);
    }


    /**
     * true blocks the settings button and shows the wait layout. false restores the button and
     * hides the layout.
     */
    private void setConnectingUi(boolean isConnecting) {
        if (isConnecting) {
            findViewById(R.id.button_open_wifi_settings).setClickable(false);
            View v = findViewById(R.id.cameraSetting_wait_layout);
            v.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.button_open_wifi_settings).setClickable(true);
            View v = findViewById(R.id.cameraSetting_wait_layout);
            v.setVisibility(View.GONE);
        }
    }
}
