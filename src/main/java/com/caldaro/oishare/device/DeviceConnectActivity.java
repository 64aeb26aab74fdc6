/*
 * Runs the entry screen of camera Wi‑Fi setup. The start button checks location permission, then
 * camera permission, asking for each through an explanatory dialog. Once both are granted, it
 * launches the QR scanner (DeviceQRActivity) through the one result launcher. A scan with content
 * is forwarded as the "qrCode" extra to DeviceWifiActivity. Result code 2 from a child closes this
 * screen with the same code, and 10 reopens the scanner. The screenTransitioning and qrLaunched
 * flags let onUserLeaveHint tell the app's own navigation or permission prompts apart from the
 * user leaving, in which case the screen finishes; it also finishes when the display turns off.
 */
package com.caldaro.oishare.device;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

/**
 * 無線LAN接続画面を担うクラス。
 *
 */
public class DeviceConnectActivity extends BaseFragmentActivity
{
    /** タグ名 */
    private static final String TAG = DeviceConnectActivity.class.getSimpleName();
    
    /** 画面の遷移中フラグ */
    private boolean screenTransitioning = false;
    
    /**
     * Set once any permission result has arrived. From then on onResume returns early, skipping
     * its own reset of screenTransitioning, which onRequestPermissionsResult has already cleared.
     */
    private boolean permissionRequested = false;
    
    /**
     * Set when the scanner or DeviceWifiActivity is launched. It makes the next onUserLeaveHint
     * skip finishing, and that call clears it, so it works once per launch.
     */
    private boolean qrLaunched = false;
    
    /** アプリ終了するタイミングを知るフラグ*/
    private boolean finishOnError = false;
    
    /**
    * 他画面からのコールバック
    * 
    * QRスキャン画面からの戻り動作をここで処理する。
    */
    private final ActivityResultCallback<ActivityResult> activityCallback =
     
     new ActivityResultCallback<ActivityResult>()
     {
         @Override
         public void onActivityResult(ActivityResult result)
         {
         	handleResult(result);
         }
     	
     public void handleResult(ActivityResult result)    	
     {
     	  Intent resultIntent = null;
    	  // QRスキャン結果の解析に使うリクエストコード
    	  int requestCode = IntentIntegrator.REQUEST_CODE;
    	  int resultCode = result.getResultCode();
    	  
    	  resultIntent = result.getData();
    	  if (AppLogger.isDebugLoggable())
          {
              AppLogger.debug(TAG, "DeviceConnectActivity.activityCallback resultCode: " + resultCode);
          }
          IntentResult qrResult = IntentIntegrator.parseActivityResult(
                  requestCode, resultCode, resultIntent);
          if(qrResult != null )
          {
        	  if(qrResult.getContents() != null)
        	  {
              Intent intent = new Intent(DeviceConnectActivity.this, DeviceWifiActivity.class);
              intent.putExtra("qrCode", qrResult.getContents());

              ActivityResultLauncher<Intent> launcher = getLauncher(1);
              launcher.launch(intent);
              qrLaunched=true;
              return;
        	  }
          }
    	screenTransitioning = false;
        if(resultCode == 2)
        {
            if (AppLogger.isDebugLoggable())
            {
                AppLogger.debug(TAG, "finishします。");
            }
            if (resultIntent != null)
            {
                setResult(2, resultIntent);
            }
            else
            {
                setResult(2);
            }
            finish();
        }
        else if(resultCode == 10)
        {
        	showDeviceQR();
        }
     }
    };
    
    /**
     * The dialog is not cancelable, so OK is its only exit. OK sets screenTransitioning before the
     * system prompt appears, so the leave hint the prompt causes does not finish the activity.
     * Request code 100 is matched in onRequestPermissionsResult.
     */
    private void showCameraPermissionDialog()
    {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkCameraPermission");

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceConnectActivity.this);
        builder.setTitle(null);
        builder.setTitle(R.string.devices_wireless_lan_connection_camera_permission_title);
        builder.setMessage(R.string.devices_wireless_lan_connection_camera_permission_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // QR起動を予期しない画面遷移として判断しないようにステータスを変更しておく
                screenTransitioning = true;
                // パーミッション要求
                requestPermissions(new String[] {
                    Manifest.permission.CAMERA,
                }, 100);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The font size is applied from the show listener, once the dialog is showing and
                // its views exist.
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Location counterpart of the camera dialog, using request code 101.
     */
    private void showLocationPermissionDialog()
    {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkLocationPermission");

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceConnectActivity.this);
        builder.setTitle(null);
        builder.setTitle(R.string.devices_wireless_lan_connection_location_permission_title);
        builder.setMessage(R.string.devices_wireless_lan_connection_location_permission_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // QR起動を予期しない画面遷移として判断しないようにステータスを変更しておく
                screenTransitioning = true;
                // パーミッション要求
                requestPermissions(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                }, 101);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }
    
    /**
     * Asks for location first, then camera, and opens the scanner only when both are granted. Each
     * grant calls this method again, so a first run goes: location dialog, grant, camera dialog,
     * grant, scanner.
     */
    private void checkPermissions()
    {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkCameraPermission");

        if( (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ){
            showLocationPermissionDialog();
        }
        else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            showCameraPermissionDialog();
        }
        else {
            showDeviceQR();
        }
    }

    /**
     * Registered as a field initializer so registration happens while the activity is being
     * constructed, before it starts, as registerForActivityResult requires. Every launch in this
     * class goes through this one launcher.
     */
    private final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(
                new StartActivityForResult(),
                result -> handleActivityResult(result)
            );
    /**
     * Handles results from the scanner and from DeviceWifiActivity alike. The integrator's own
     * REQUEST_CODE is passed so the result is always parsed as a possible scan. Non-null parsed
     * contents count as a scanned QR code; anything else falls through to the result-code checks.
     */
    private void handleActivityResult(final ActivityResult result)     	{
        // QRスキャン結果の解析に使うリクエストコード
        int requestCode = IntentIntegrator.REQUEST_CODE;
    	int resultCode = result.getResultCode();

        Intent resultIntent = result.getData();
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceConnectActivity.activityCallback resultCode: " + resultCode);
        }
        IntentResult qrResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, resultIntent);
        if(qrResult != null )
        {
            if(qrResult.getContents() != null)
            {
                // The scanned text is passed on unchanged as the "qrCode" extra. qrLaunched is set
                // so the leave hint caused by this launch does not close this screen.
                Intent intent = new Intent(DeviceConnectActivity.this, DeviceWifiActivity.class);
                intent.putExtra("qrCode", qrResult.getContents());

                ActivityResultLauncher<Intent> launcher = getLauncher(1);
                launcher.launch(intent);
                qrLaunched=true;
                return;
            }
        }

        // Cleared here so the start button and showDeviceQR work again after a child returns.
        screenTransitioning = false;
        // Code 2 is passed up, with the child's data when present, so each screen in the chain
        // closes in turn.
        if(resultCode == 2)
        {
            if (AppLogger.isDebugLoggable())
            {
                AppLogger.debug(TAG, "finishします。");
            }
            if (resultIntent != null)
            {
                setResult(2, resultIntent);
            }
            else
            {
                setResult(2);
            }
            finish();
        }
        else if(resultCode == 10)
        {
            // Code 10 reopens the scanner. screenTransitioning was cleared just above, so
            // showDeviceQR does not return early.
            showDeviceQR();
        }
    }
    
    /**
     * The screenTransitioning guard stops a second scanner launch while one is already pending,
     * for example after repeated taps.
     */
    private void showDeviceQR()
    {
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceConnectActivity.showDeviceQR");
        }
        if (screenTransitioning)
        {
            if (AppLogger.isDebugLoggable())
            {
                AppLogger.debug(TAG, "画面遷移中なので処理を抜けます2。");
            }
            return;
        }

        
        // Sets up the scan: DeviceQRActivity as the capture screen, QR codes only, camera id 0, no
        // beep, locked orientation, and an empty prompt. The intent goes through the shared
        // launcher, so its result reaches handleActivityResult whatever request code is set.
        IntentIntegrator builder = new IntentIntegrator(DeviceConnectActivity.this);
        builder.setCaptureActivity(DeviceQRActivity.class);
        builder.setRequestCode(1);
        builder.setDesiredBarcodeFormats("QR_CODE");
        builder.setPrompt("");
        builder.setCameraId(0);
        builder.setBeepEnabled(false);
        builder.setOrientationLocked(true);
        ActivityResultLauncher<Intent> launcher = getLauncher(1);
        launcher.launch(builder.createScanIntent());
        // Both flags stay set until a child result or onResume clears screenTransitioning.
        screenTransitioning = true;
        qrLaunched = true;
    }
    
    
    
    /**
     * Returns at once if the activity is finishing. The message gets the "reason" prefix; for
     * example "X" becomes the reason_colon text, a newline, then "- X". OK ends the activity with
     * result code 2 only when finishOnError is set; otherwise it just closes the dialog.
     */
    private void showErrorDialog(String message)
    {
        if (isFinishing())
        {
            return;
        }
        
        // 理由のメッセージに流用する共通文字列を組み立て
        message = getResources().getString(R.string.reason_colon) + "\n- " + message;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceConnectActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(finishOnError)
                {
                    setResult(2);
                    finish();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceConnectActivity.onCreate");
        }
        
        setContentView(R.layout.activity_device_connect);
        
        // ActionBarのセットアップ
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.wifi_connection);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // タッチイベントのセットアップ
        TextView record = (TextView)findViewById(R.id.buttonCameraStart);
        record.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (AppLogger.isDebugLoggable())
                {
                    AppLogger.debug(TAG, "DeviceConnectActivity.onCreate#OnClickListener.onClick#buttonCameraStart");
                }
                
                // Taps are ignored while a dialog, permission prompt or child screen is pending.
                if (screenTransitioning)
                {
                    if (AppLogger.isDebugLoggable())
                    {
                        AppLogger.debug(TAG, "画面遷移中なので処理を抜けます。");
                    }
                    return;
                }
                
                checkPermissions();
            }
        });
        
        // 呼び出し元パッケージを保持
        Intent intent = getIntent();
        // The extra key includes the trailing colon. The value is stored even when null, and
        // ConnectCompleteActivity reads it to choose its buttons.
        String strCalledPackage = intent.getStringExtra("IntentDataCalledPackage:");
        SettingsStore settings = getOiShareApplication().getSettingsStore();
        settings.putString("EasyConnectCalledPackage", strCalledPackage);
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceConnectActivity.onKeyUp keyCode: " + keyCode);
        }
        
        switch (keyCode) {
        // Back key closes with result code 2 and returns false instead of passing to the default
        // handling.
        case KeyEvent.KEYCODE_BACK:
            setResult(2);
            finish();
            return false;
        default:
            return super.onKeyUp(keyCode, event);
        }
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceConnectActivity.onOptionsItemSelected itemId: " + id);
        }
        
        // The up arrow behaves like the back key: result code 2, finish, return false.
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
        
        // 画面消灯時に自装置のアクティビティを終了
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // If the display turns off while this screen is pausing, the setup flow ends with result
        // code 2 instead of resuming later.
        if (!pm.isScreenOn())
        {
            setResult(2);
            finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);

        AppLogger.debugIfLoggable(TAG, TAG + ".onRequestPermissionsResult");
        // 画面遷移中フラグを解除しておく
        screenTransitioning = false;
        if(requestCode == 100)
        {
            permissionRequested=true;
            boolean isPermitted = true;
            // An empty grantResults array leaves isPermitted true. checkPermissions then re-checks
            // the real permission state and shows the dialog again if it is still missing.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isPermitted = false;
                    break;
                }
            }
            // On a grant, checkPermissions moves to the next missing permission or opens the
            // scanner.
            if (isPermitted) {
                // 残りのパーミッションを確認する
                checkPermissions();
            }
            else {
                // パーミッションエラーのダイアログを表示する
                String message = getResources().getString(R.string.permission_camera_rejected_reason);
                showErrorDialog(message);
            }
        }
        else if(requestCode == 101)
        {
            permissionRequested=true;
            boolean isPermitted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isPermitted = false;
                    break;
                }
            }
            if (isPermitted) {
                // 残りのパーミッションを確認する
                checkPermissions();
            }
            else {
                // パーミッションエラーのダイアログを表示する
                String message = getResources().getString(R.string.permission_location_rejected_reason);
                showErrorDialog(message);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceConnectActivity.onResume");
        }
        if(permissionRequested)return;
        // Wi‑Fi state is only logged here; it does not change the flow.
        boolean flgWifi = getOiShareApplication().getWifiController().isWifiConnected();
        if (flgWifi)
        {
            if (AppLogger.isDebugLoggable())
            {
                AppLogger.debug(TAG, "Wifi接続済です。 flgWifi: " + flgWifi);
            }
        }

        screenTransitioning = false;
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        if (AppLogger.isDebugLoggable())
        {
            AppLogger.debug(TAG, "DeviceConnectActivity.onUserLeaveHint");
        }
        // 画面遷移中やQR起動中でなければ終了する
        if (!this.screenTransitioning && !qrLaunched)
        {
            setResult(2);
            finish();
        }
        qrLaunched=false;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * requestCode is ignored; every launch in this class shares one launcher and one result
     * handler.
     */
    @Override
    protected ActivityResultLauncher<Intent> getLauncher(int requestCode) {
        return resultLauncher;
    }

}
