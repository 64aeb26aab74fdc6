/*
 * Lets the user add a camera by one of two routes, and blocks both routes when the stored
 * registered-camera count is 10. Register opens WifiSettingActivity in non-BLE mode. Next opens
 * BluetoothSettingActivity, first tearing down any stored camera connection if a pairing SSID is
 * saved. Results from both screens come back through one shared launcher to onWifiResult. That
 * method can relaunch the Wi-Fi screen in BLE mode, or close this screen when a result code of 2
 * arrives. onCreate reads a Bluetooth status code once, and onResume uses it to show an error and
 * disable Next.
 */
package com.caldaro.oishare.device;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.ble.control.BleController;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import app.util.AppLog;
import app.util.AppSettings;
import app.util.AppUtil;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.service.DeviceLogServiceConnector;
import com.caldaro.oishare.settings.camera.CameraInfoListActivity;

public class ManualSettingActivity extends BaseFragmentActivity {
    private static final String TAG = "ManualSettingActivity";
    private View rootView = null;
    /**
     * Register route: opens the Wi-Fi screen with isBleConnected false, after the limit check.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int cameraCount = getOiShareApplication().getPreferences().getInt("num.registeredCameraCount");
            // This is an equality test, so the limit dialog appears only when the stored count is
            // exactly 10.
            if (cameraCount == 10) {
                showCameraLimitDialog();
                return;
            }
            startSettingActivity(false);
        }
    };
    /**
     * Status code from BleController.initialize, set once in onCreate and read in onResume. It
     * stays 0 until onCreate runs.
     */
    private int registrationStatus = 0;
    /**
     * Next route: Bluetooth pairing. It applies the same limit check, then resets any previous
     * camera link before the pairing screen opens.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String ssid = getOiShareApplication().getPreferences().getString("str.PairingCameraSsid");
            int cameraCount = getOiShareApplication().getPreferences().getInt("num.registeredCameraCount");
            if (cameraCount == 10) {
                showCameraLimitDialog();
                return;
            }

            // With a stored pairing SSID, the old connection is cleared first. With none, the
            // pairing screen opens directly.
            if (!AppUtil.isEmpty(ssid)) {
                OIShareApplication app = getOiShareApplication();
                AppSettings prefs = app.getPreferences();

                // The SSID is saved under a backup key before clearCameraConnection runs, so it is
                // kept even if that call clears the pairing entry.
                prefs.putString("str.BackupCameraSsid", ssid);
                prefs.clearCameraConnection();
                DeviceLogServiceConnector serviceManager = app.getServiceManager();
                // The device log service is stopped only when it is running.
                if (serviceManager.isRunningDeviceLogService()) {
                    serviceManager.stopBleService(1);
                }

                getOiShareApplication().clearFirmDir();
                startSettingActivity(true);
            } else {
                startSettingActivity(true);
            }
        }
    };


    /**
     * true opens BluetoothSettingActivity, and false opens WifiSettingActivity in non-BLE mode.
     * Both go through getLauncher, so their results both arrive in onWifiResult.
     */
    private void startSettingActivity(boolean bleConnected) {
        if (bleConnected) {
            Intent bleintent = new Intent(this, BluetoothSettingActivity.class);
            getLauncher(6).launch(bleintent);
        } else {
            Intent wifiintent = new Intent(this, WifiSettingActivity.class);
            wifiintent.putExtra("isBleConnected", false);
            getLauncher(1).launch(wifiintent);
        }
    }


    /** 起動した画面の結果を処理する */
    private void onWifiResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        // A relaunch needs RESULT_OK plus an Intent carrying isBleConnected true. RESULT_OK with
        // no data, or with the extra false, does nothing.
        if (resultCode == RESULT_OK && data != null) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "WifiSettingActivity.ActivityResultCallback RESULT_OK");
            }
            boolean isBleConnected = data.getBooleanExtra("isBleConnected", false);
            if(isBleConnected) {
                Intent intent = new Intent(this, WifiSettingActivity.class);
                intent.putExtra("isBleConnected", true);
                getLauncher(1).launch(intent);
            }
        } else if (resultCode == 2) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "WifiSettingActivity.ActivityResultCallback RESULT_HOME");
            }
            finish();
        }
    }

    /**
     * カメラ登録数制限ダイア
     */
    private void showCameraLimitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        String message = getResources().getString(R.string.Common_CannnotRegister_6cameras);
        builder.setMessage(message);
        // OK leads to CameraInfoListActivity. Cancel only dismisses, because its listener is null.
        builder.setPositiveButton(R.string.Common_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(ManualSettingActivity.this, CameraInfoListActivity.class);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(R.string.Common_Cancel, null);
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);

        d.show();
        // The font size is applied after show().
        AppUtil.setDefaultDialogFontSize(d);
    }

    /** 登録画面呼び出しは毎回これを使う */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new StartActivityForResult(), result -> onWifiResult(result));
    /**
     * The request code is ignored: every caller gets the same launcher, and every result is
     * handled by onWifiResult.
     */
    @Override
    protected ActivityResultLauncher<Intent> getLauncher(int requestCode) {
        return resultLauncher;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "ManualSettingActivity.onCreate");
        }
        setContentView(R.layout.activity_manualsetting);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.CameraList_AddCamera));
        actionBar.setDisplayHomeAsUpEnabled(true);

        rootView = findViewById(R.id.content_container);
        // The controller exists only to read a status code and is released right away. Nothing
        // else keeps it.
        BleController bleController = new BleController(getApplicationContext());
        registrationStatus = bleController.initialize(null);
        bleController.release();

        View registerButton = rootView.findViewById(R.id.button_register);
        registerButton.setOnClickListener(registerClickListener);

        View nextButton = rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(nextClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView tv  = (TextView)rootView.findViewById(R.id.tv_error_message);
        Button nb  = (Button)rootView.findViewById(R.id.button_next);

        // For status 129, the error prefix and the Bluetooth-disabled text are shown and Next is
        // disabled. Any other status hides the message and enables Next.
        if (registrationStatus == 129) {
            String error_mssage = getResources().getString(R.string.CameraError_Prefix);
            error_mssage += getResources().getString(R.string.RegisterSettings_BluetoothDisabled);
            tv.setText(error_mssage);
            tv.setVisibility(View.VISIBLE);
            nb.setEnabled(false);
        } else {
            tv.setVisibility(View.GONE);
            nb.setEnabled(true);
        }
    }
}
