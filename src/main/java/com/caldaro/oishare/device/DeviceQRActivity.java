/*
 * Hosts the QR scan screen. A CaptureManager drives the DecoratedBarcodeView using the launching
 * intent's options. Decoding starts in onCreate, and the manager is paused and resumed with the
 * activity. The scan window is a square sized from the display, an underlined text button opens
 * ManualSettingActivity, and a setup-start analytics event is logged. Leaving by the home key,
 * screen-off or manual setting ends the screen with result code 2; the back key ends it with
 * RESULT_FIRST_USER, which DeviceConnectActivity treats as neither 2 nor 10, so that screen stays
 * open.
 */
package com.caldaro.oishare.device;

import com.journeyapps.barcodescanner.Size;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import common.Analytics;
import app.util.AppLogger;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

import java.util.HashMap;

/**
 * カメラのQRコード読み取りを担うクラス。
 *
 */
public class DeviceQRActivity extends BaseFragmentActivity
{
    /** タグ名 */
    private static final String TAG = DeviceQRActivity.class.getSimpleName();
    
    /** バーコード読み取り時の仕組み */
    private CaptureManager barcodeCapture;
    /**バーコード読み取り用View*/
    private DecoratedBarcodeView barcodeView;

    /**
     * onUserLeaveHint finishes the screen while this is false, and onResume resets it to false.
     */
    private boolean suppressLeaveFinish = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceQRActivity.onCreate");
        }
        
        setContentView(R.layout.activity_device_qr);
        
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeCapture = new CaptureManager(this, barcodeView);
        // Reads the scanner options that IntentIntegrator put into the launch intent (QR only,
        // camera 0, beep off, orientation lock) and restores any saved state.
        barcodeCapture.initializeFromIntent(getIntent(), savedInstanceState);
        // Starts decoding. The CaptureManager returns a scanned code as this activity's result,
        // which DeviceConnectActivity parses.
        barcodeCapture.decode();

        //手動設定ボタンタッチイベントのセットアップ
        TextView btnQrManualSetting = (TextView)findViewById(R.id.btn_qr_manual_setting);
        btnQrManualSetting.setOnClickListener(new View.OnClickListener()
        {
            @Override 
            public void onClick(View v)
            {
                if (AppLogger.isDebugLoggable())
                {
                    AppLogger.debug(TAG,"DeviceQRActivity.onCreate#OnClickListener.onClick");
                }
                openManualSetting();
            }
        });
        //手動設定ボタンテキストに下線を形成
        String text = getString(R.string.devices_wireless_lan_qr_manual);
        UnderlineSpan us = new UnderlineSpan();
        Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
        // The underline spans the whole label, from 0 to its length.
        stext.setSpan(us, 0, text.length(),stext.getSpanFlags(us));
        btnQrManualSetting.setText(stext, TextView.BufferType.SPANNABLE);
        
        //スキャンエリアの設定
        //	画面幅の6割（画面の高さ以下）の正方形にする
        Display dis = this.getWindowManager().getDefaultDisplay();
        int iWidth = dis.getWidth();
        int iHeight = dis.getHeight();
        // The square side is 60% of the width, capped at the height. For example, 1080x1920 gives
        // min(1920, 648) = 648, and 1920x1080 gives min(1080, 1152) = 1080.
        int tmpRectSize = Math.min(iHeight, (int) (iWidth * 0.6));

        // The inner barcode surface is looked up by its own id, because the framing size is set on
        // that view.
        BarcodeView viewFinder = (BarcodeView) findViewById(R.id.zxing_barcode_surface);
        viewFinder.setFramingRectSize(new Size(tmpRectSize, tmpRectSize));

        HashMap<String, String> paramsEvent = new HashMap<>();
        paramsEvent.put("key", "Setup_Start");
        Analytics analytics = Analytics.getInstance(getApplicationContext());
        analytics.logEventWithParams(8, paramsEvent);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceQRActivity.onKeyUp keyCode: " + keyCode);
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Sets the result and finishes, then still passes the key to super.
            setResult(Activity.RESULT_FIRST_USER);
            //戻るボタンで戻った場合は、そのまま終了してしまう
            finish();
            break;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onPause()
    {
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceQRActivity.onPause");
        }

        super.onPause();
        // Called after super.onPause so the capture manager pauses the camera along with the
        // activity.
        barcodeCapture.onPause();

        // 画面消灯時に自装置のアクティビティを終了
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Same screen-off rule as DeviceConnectActivity: result code 2 closes the scanner, and
        // that result then closes the calling screen too.
        if (!pm.isScreenOn())
        {
            setResult(2);
            finish();
        }
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Resumes the capture manager that onPause paused.
        barcodeCapture.onResume();

        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceQRActivity.onResume");
        }

        // Wi‑Fi state is only logged here.
        boolean flgWifi = getOiShareApplication().getWifiController().isWifiConnected();
        if (flgWifi)
        {
            if (AppLogger.isDebugLoggable())
            {
                AppLogger.debug(TAG, "Wifi接続済です。 flgWifi: " + flgWifi);
            }
        }
        suppressLeaveFinish = false;
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceConnectActivity.onUserLeaveHint");
        }
        // 画面遷移中でなければ終了する
        if (!suppressLeaveFinish)
        {
            setResult(2);
            finish();
        }
    }
    
    /**
     * 手動カメラ接続処理の開始処理。
     */
    protected void openManualSetting()
    {
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceQRActivity.showManualSetting");
        }

        // 手動設定画面への遷移。
        Intent intent = new Intent(this, ManualSettingActivity.class);
        ActivityResultLauncher<Intent> launcher = getLauncher(1);
        launcher.launch(intent);

        setResult(2);
        finish();
    }
}
