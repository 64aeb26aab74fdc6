/*
 * Shows the last step of camera Wi‑Fi setup. On creation it records which features the connected
 * camera supports, saves or updates the camera's Wi‑Fi entry in the camera database, removes the
 * backed-up SSID, drops the BLE link when BLE shutter is unsupported, and logs a setup-complete
 * analytics event. Every exit (finish button, cancel button, back key, action-bar home) ends the
 * screen with result code 2, and only the finish button calls showGuide first. The button layout
 * depends on the "EasyConnectCalledPackage" setting that DeviceConnectActivity stores, and
 * onResume builds the status text from the registered camera count and the stored BLE name.
 */
package com.caldaro.oishare.device;

import android.app.ActionBar;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.camera.store.CameraDbAdapter;
import app.camera.store.CameraInfo;
import common.Analytics;
import app.util.AppLogger;
import app.util.CgiResponseParser;
import app.util.SettingsStore;
import app.util.Utilities;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.R;
import com.caldaro.oishare.help.WelcomeActivity;

import java.util.HashMap;

/**
 * 接続完了画面クラス。
 */
public class ConnectCompleteActivity extends BaseFragmentActivity
{
    /** タグ名 */
    private static final String TAG = ConnectCompleteActivity.class.getSimpleName();
    
    /**
     * Finish button handler. It shows the guide before closing, and the button is visible only
     * when the flow was started from WelcomeActivity, so the guide appears only on that path.
     */
    private View.OnClickListener finishClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            showGuide();
            setResult(2);
            finish();
        }
    };
    
    /**
     * Cancel button handler. It closes with the same result code as finish but skips the guide.
     * Its label (skip or OK) is chosen in onCreate from the launching screen.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setResult(2);
            finish();
        }
    };
    
    
    /**
     * Persists the camera whose SSID, password and manual-connect flag are in the settings store.
     * A row with the same SSID is updated in place; otherwise a new CameraInfo read from the
     * settings is added. If open() returns null, nothing is saved and the method returns without
     * error.
     */
    private void saveCameraWifi()
    {
        CameraDbAdapter cameraDb = new CameraDbAdapter(ConnectCompleteActivity.this);
        if (cameraDb.open() == null)
        {
            return;
        }
        
        SettingsStore settings = getOiShareApplication().getSettingsStore();
        String ssidStr = settings.getString("str.wifi.camera.ssid");
        if (cameraDb.containsSsid(ssidStr))
        {
            // 既存の同一SSIDカメラがDBに存在する場合、更新をかける
            ContentValues values = new ContentValues();
            // Only the password, the manual-connect flag and the update time are rewritten, so the
            // other columns of the existing row are kept. The boolean is stored as an integer, for
            // example true becomes 1.
            values.put("wifi_password", settings.getString("str.wifi.camera.password"));
            values.put("wifi_manual_connect", settings.getBoolean("is.wifiManualConnect") ? 1 : 0);
            // Update time is stored as epoch milliseconds boxed as a Long.
            values.put("update_date", Long.valueOf(System.currentTimeMillis()));
            cameraDb.updateCamera(ssidStr, values);
        }
        else
        {
            // カメラをカメラDBに新規登録
            CameraInfo currentCamera = new CameraInfo().readFromSettings(settings);
            cameraDb.addCamera(settings, currentCamera);
        }
        
        // Reached only after a successful open, so the adapter is closed exactly when it was
        // opened.
        cameraDb.close();
    }

    
    @Override
    public void onBackPressed()
    {
        // Back key ends with result code 2 like the other exits, so the caller sees one result
        // however this screen is left.
        setResult(2);
        finish();
        super.onBackPressed();
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connectcomplete);

        // ActionBarのセットアップ
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.wifi_connection);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // タッチイベントのセットアップ
        TextView buttonFinish = (TextView) findViewById(R.id.buttonFinish);
        buttonFinish.setOnClickListener(finishClickListener);
        
        TextView buttonCancel = (TextView) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(cancelClickListener);
        
        // UI制御
        String strCalledPackage = getOiShareApplication().getSettingsStore().getString("EasyConnectCalledPackage");
        // The empty check runs first, so a missing setting takes the else branch. The match is
        // against WelcomeActivity's canonical class name, which is the value DeviceConnectActivity
        // copied from its launch intent.
        if (!Utilities.isEmpty(strCalledPackage) && strCalledPackage.equals(WelcomeActivity.class.getCanonicalName()))
        {
            // 起動元がWelcomeActivityの場合、「完了」ボタンを表示する
            buttonFinish.setVisibility(View.VISIBLE);
            buttonCancel.setText(R.string.skip_connect);
        }
        else
        {
            // 起動元がWelcomeActivity以外の場合、「完了」ボタンを非表示にする
            buttonFinish.setVisibility(View.GONE);
            buttonCancel.setText(R.string.ok);
            
            // With the finish button gone, the lone cancel button is given the standard button
            // height. getDimension returns pixels as a float, and the cast truncates it.
            ViewGroup.LayoutParams buttonCancelParam = buttonCancel.getLayoutParams();
            buttonCancelParam.height = (int) getResources().getDimension(R.dimen.button);
            buttonCancel.setLayoutParams(buttonCancelParam);
            buttonCancel.requestLayout();
        }
        
        // カメラのCGI対応状況から機能のサポート有無を判定する
        CgiResponseParser CGI = getOiShareApplication().getCgiResponseParser();

        boolean canFirmup = false;
        boolean gpsLinkAvailable = false;
        
        // The parser can be null, for example when camera data was never fetched. Both flags then
        // stay false.
        if (CGI != null)
        {
        	// Firmware update counts as supported only when both update CGIs are present; one
        	// alone is not enough.
        	if(CGI.hasCgi("fwup_updatemode") && CGI.hasCgi("fwup_update"))
        	{
        		canFirmup = true;
        	}
        	
        	gpsLinkAvailable = CGI.isSupported("gpslink");
        }
        
        // CGIが取得できなかった場合も必ず設定する
        SettingsStore settingsStore = getOiShareApplication().getSettingsStore();
        // All four flags are written on every creation, so values left by a previously connected
        // camera are overwritten even when the parser is null.
        settingsStore.putBoolean("is.CameraSupportFirmup", canFirmup);
        settingsStore.putBoolean("is.CameraSupportBleRelease", isSupportBleShutter());
        settingsStore.putBoolean("is.CameraSupportBleLocation", isSupportBleLocation());
        settingsStore.putBoolean("is.CameraSupportGpsLink", gpsLinkAvailable);

        // Runs each time onCreate runs, after the support flags are stored.
        saveCameraWifi();
        
        // バックアップしたカメラのSSIDを削除
        getOiShareApplication().getSettingsStore().remove("str.BackupCameraSsid");

        // BLEシャッター非対応の場合は、ここでBLE切断処理を行う
        if (!isSupportBleShutter())
        {
            // The manager may be absent, so disconnect is called only when one exists.
            BleConnectManager bleConnectManager = getOiShareApplication().getBleConnectManager();
            if (bleConnectManager != null)
            {
                bleConnectManager.disconnect();
            }
        }
        
        // Send Analytics Event
        HashMap<String, String> paramsEvent = new HashMap<>();
        paramsEvent.put("key", "Setup_Complete");
        Analytics analytics = Analytics.getInstance(getApplicationContext());
        // Event type 8 with key Setup_Complete pairs with the Setup_Start event logged when
        // DeviceQRActivity opens.
        analytics.logEventWithParams(8, paramsEvent);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceWifiActivity.onOptionsItemSelected itemId: " + id);
        }
        
        // The up arrow closes with result code 2, like the buttons, and returns false.
        if (id == android.R.id.home)
        {
            setResult(2);
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    
    @Override
    protected void onPause()
    {
        super.onPause();

    }

    
    @Override
    protected void onResume()
    {
        super.onResume();

        TextView viewStatus = (TextView) findViewById(R.id.ctrlStatus);

        if (getOiShareApplication().getWifiController().shouldHideStatus())
        {
            // INVISIBLE rather than GONE keeps the status view's space in the layout.
            viewStatus.setVisibility(View.INVISIBLE);
        }
        else
        {
            SettingsStore settings = getOiShareApplication().getSettingsStore();
            String statusString = "";

            // More than one registered camera selects the "2 or more" message; a count of 1 or
            // less selects the single-camera message.
            if (settings.getInt("num.registeredCameraCount") > 1)
            {
                statusString += getResources().getString(R.string.devices_wireless_lan_connection_complete_regist_2_or_more);
            }
            else
            {
                statusString += getResources().getString(R.string.devices_wireless_lan_connection_complete_regist_only_one);
            }

            // BLE名が登録されている場合はペアリングの案内を追加
            if (!Utilities.isEmpty(settings.getString("str.bleName")))
            {
                statusString += "\n\n";
                statusString += getResources().getString(R.string.devices_wireless_lan_connection_complete_refer_pairings);
            }
            viewStatus.setText(statusString);

            viewStatus.setVisibility(View.VISIBLE);
        }
    }
}
