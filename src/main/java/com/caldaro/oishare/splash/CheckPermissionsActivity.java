/*
 * Runs the startup gate between launch and the home screen. onCreate checks the storage and
 * fine-location grants, then either asks for a missing one through an explanatory dialog or enters
 * startCheckFlow. startCheckFlow is re-entered from several callbacks: permission results, the
 * location-settings task, and onResume after the system settings screen. It uses
 * mediaLocationRequested and locationChecked so that each of its two early steps starts at most
 * once per instance. It then runs the CCPA check, whose listener registers the Wi-Fi switcher and
 * either shows the CCPA notice or opens HomeActivity, which finishes this activity; a storage
 * denial instead ends in the exit dialog.
 */
package com.caldaro.oishare.splash;

import app.util.AppLogger;
import app.util.CompleteListener;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiSwitcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.home.HomeActivity;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * CheckPermissionsActivity
 * 
 * Check Storage & Location Permissions. then check CCPA. then show startup activity.
 *
 */
public class CheckPermissionsActivity extends Activity {

    private static final String TAG = CheckPermissionsActivity.class.getSimpleName();
    
    private static final String[] STORAGE_PERMISSIONS = {
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Requested below Android 13 (TIRAMISU) by requestStoragePermission; it is the only storage
     * read permission asked for on those versions.
     */
    private static final String[] READ_STORAGE_PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE"
    };
    
    /**
     * Requested on Android 13 and above; both images and video must come back granted, or
     * onRequestPermissionsResult shows the exit dialog.
     */
    private static final String[] MEDIA_PERMISSIONS = {
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO"
    };
    
    /**
     * Only fine location is requested; its grant state at startup is cached in the
     * hasLocationPermission field.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION"
    };
    
    /** StoragePermissions Request code for requestPermissions(). */
    private final int STORAGE_REQUEST_CODE = 10101;
    
    /** LocationPermissions Request code for requestPermissions(). */
    private final int LOCATION_REQUEST_CODE = 10102;

    /** MediaLocationPermissions Request code for requestPermissions(). */
    private final int MEDIA_LOCATION_REQUEST_CODE = 10103;

    /** Request code for resolution dialog. */
    private final int RESOLUTION_REQUEST_CODE = 100;
    
    /** Location Setting Checked FLG */
    private boolean locationChecked = false;

    /** Location Setting resolution returned FLG */
    private boolean resolutionResultOk = false;
    
    /** LocationPermissions Granted FLG */
    private boolean hasLocationPermission = false;
    
    /** Connect Cammera FLG */
    private boolean connectCamera = false;
    
    /** CCPA Updated FLG */
    private boolean ccpaUpdated = false;
    
    /** Start From Module */
    private String startFromModule = null;

    /** Media Location Checked FLG */
    private boolean mediaLocationRequested = false;

    /**
     * Start Check Flow
     */
    private void startCheckFlow() {
        // Steps in order: a one-time ACCESS_MEDIA_LOCATION request, a one-time location-services
        // check, then the CCPA check; the first two return early and the flow is re-entered from
        // their callbacks.
        AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpa");
        // mediaLocationRequested is set before asking, so when onRequestPermissionsResult
        // re-enters this method the request is not repeated, even after a denial.
        if (!mediaLocationRequested && checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mediaLocationRequested = true;
            // ACCESS_MEDIA_LOCATION 権限を要求
            requestMediaLocationPermission();
            return;
        }
        // When is.startStandard is true the settings dialog is skipped, although
        // checkLocationEnabled still runs first and marks the check as done.
        boolean startStandard = getOIShareApplication().getPreferences().getBoolean("is.startStandard");
        // The short-circuit order matters: checkLocationEnabled sets locationChecked, so on any
        // later call the first test fails and the flow drops into the CCPA branch. The settings
        // dialog can therefore start at most once per instance.
        if (!locationChecked && !checkLocationEnabled() && !startStandard) {
            // 位置情報が無効になっていたらダイアログを表示
            // アプリを起動する度に確認ダイアログ表示
            showLocationSettingsDialog();
            return;
        } else {
            // CompleteListenerでCCPA 更新の有無ダイアログの表示を分ける
            final CompleteListener listener = new CompleteListener() {
                @Override
                public void onComplete(int resultCode, byte[] data) {
                    // 初回スイッチャー登録
                    WifiSwitcher switcher = ((OIShareApplication)getApplication()).getWifiSwitcher();
                    // Only HTTP 200 counts as updated; the early exits in checkCcpaUpdate pass 0
                    // and a parse exception passes -1, so both give false.
                    boolean updated = resultCode == HttpURLConnection.HTTP_OK;
                    switcher.registerWifiStateWithCheck(connectCamera, updated);
                    // CCPA 更新の有無画面表示
                    if (ccpaUpdated) {
                        showCcpaDialog();
                    } else {
                        showHomeActivity();
                    }
                }
            };
            // CCPA 更新の有無画面表示
            checkCcpaUpdate(listener);
        }
    }

    /**
     * Request Location Permissions
     */
    private void requestLocationPermission() {
        // Reads the grant cached in onCreate; when it is already held, the system prompt is
        // skipped and the flow continues directly.
        if (!hasLocationPermission) {
            requestPermissions(LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
        } else {
            startCheckFlow();
        }
    }

    /**
     * Request Media Permissions
     * */
    private void requestMediaPermissions() {
        // Shares STORAGE_REQUEST_CODE with requestStoragePermission, so either version's result
        // lands in the same branch of onRequestPermissionsResult.
        requestPermissions(MEDIA_PERMISSIONS, STORAGE_REQUEST_CODE);
    }

    /**
     * Request MediaLocation Permission
     */
    private void requestMediaLocationPermission() {
        // Its result re-enters startCheckFlow whatever the user chose, so a denial does not stop
        // startup.
        requestPermissions(new String[] {Manifest.permission.ACCESS_MEDIA_LOCATION}, MEDIA_LOCATION_REQUEST_CODE);
    }

    /**
     * Request Storage Permissions
     */
    private void requestStoragePermission() {
        requestPermissions(READ_STORAGE_PERMISSIONS, STORAGE_REQUEST_CODE);
    }

    /**
     * Show CCPA Dialog
     */
    private void showCcpaDialog() {
        // Not cancelable, so one of the two buttons must be pressed; both lead to HomeActivity and
        // differ only in the is.CCPA_NoCheck value they store.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(R.string.ma1_11_dialog);
        builder.setCancelable(false);
        builder.setPositiveButton(2131820897, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag keeps later launches checking for updates; ccpaUpdated stays
                // true and is passed to HomeActivity.
                getOIShareApplication().getPreferences().putBoolean("is.CCPA_NoCheck", false);
                showHomeActivity();
            }
        });
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 更新もうしないチェックした場合は次回以降 画面チェックなし
                ccpaUpdated = false;
                // With is.CCPA_NoCheck true, checkCcpaUpdate returns early on every later launch;
                // ccpaUpdated was cleared just above, so HomeActivity receives false.
                getOIShareApplication().getPreferences().putBoolean("is.CCPA_NoCheck", true);
                showHomeActivity();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The font size is adjusted from the show callback, once the dialog has been
                // created and displayed.
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Show Location Settings Dialog
     */
    private void showLocationSettingsDialog() {
        // One balanced-power location request is checked against the device settings;
        // setAlwaysShow(true) marks location as needed for the app to continue.
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().setAlwaysShow(true)
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // The listeners are tied to this activity, so they are removed when the activity stops.
        // Only a ResolvableApiException shows the dialog; any other result continues the flow.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                // The settings already satisfy the request; re-entering the flow goes on to the
                // CCPA step because locationChecked is now true.
                startCheckFlow();
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull final Exception exception) {
                // 位置情報関連の設定が足らない場合は、ResolvableApiExceptionのエラーが発生する
                if (exception instanceof ResolvableApiException) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            try {
                                // The system settings screen reports back to onActivityResult
                                // under RESOLUTION_REQUEST_CODE, and onResume then restarts the
                                // flow.
                                resolvable.startResolutionForResult(CheckPermissionsActivity.this, RESOLUTION_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // 位置情報の設定ダイアログを表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(CheckPermissionsActivity.this);
                    builder.setTitle(null);
                    builder.setMessage(getResources().getString(R.string.live_view_222));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(2131822017), listener);
                    builder.setNegativeButton(R.string.next, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 位置情報の設定ダイアログの次へをクリックした場合の処理
                            startCheckFlow();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    // Together with setCancelable(false), this forces a choice between opening the
                    // settings and skipping with Next.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            Utilities.setDefaultDialogFontSize(dialog);
                        }
                    });
                    dialog.show();
                } else {
                    // A failure that cannot be resolved from a dialog does not block startup; the
                    // flow continues without location services.
                    startCheckFlow();
                }
            }
        });
    }

    /**
     * Show Storage Permission Dialog
     */
    private void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setTitle(R.string.permission_storage_required_setting_title);
        builder.setMessage(R.string.permission_storage_required_setting_message);
        // Not cancelable: OK is the only way out, and it always leads to a system permission
        // prompt.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // From Android 13 the broad storage read is replaced by per-media permissions, so
                // images and video are requested there and READ_EXTERNAL_STORAGE on earlier
                // versions.
                if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                    requestMediaPermissions();
                } else {
                    // メディア権限の許可を求める
                    requestStoragePermission();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Show Exit Dialog
     */
    private void showExitDialog() {
        // 権限が許可されなかった場合の処理
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(R.string.cant_use_with_no_permission);
        builder.setCancelable(false);
        // Finishing is the only way out of this dialog, so a denied storage grant ends this
        // instance instead of reaching the check flow.
        builder.setPositiveButton(R.string.esp_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // アプリの終了処理
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Show Home Activity
     */
    private void showHomeActivity() {
        AppLogger.debugIfLoggable(TAG, TAG + ".showHomeActivity");
        Intent intent = new Intent(this, HomeActivity.class);
        // finish() right after the start removes this screen, so pressing Back in HomeActivity
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // HomeActivity receives whether a CCPA update is still pending (false once the user chose
        // not to be asked again) and the module name passed in by InitializeActivity.
        intent.putExtra("IntentDataUpdateCCPA", ccpaUpdated);
        intent.putExtra("IntentDataStartFromModule", startFromModule);
        startActivity(intent);
        finish();
    }

    /**
     * Show LocationPermission Dialog
     */
    private void showLocationPermissionDialog() {
        // Reached from onCreate when only location is missing, and after storage is granted; an
        // existing grant skips the explanation.
        if (!hasLocationPermission) {
            // 位置情報の使用を求めるメッセージ
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setTitle(R.string.permission_location_required_setting_title);
            builder.setMessage(R.string.permission_location_required_setting_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestLocationPermission();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Utilities.setDefaultDialogFontSize(dialog);
                }
            });
            dialog.show();
        } else {
            startCheckFlow();
        }
    }

    /**
     * CCPA アップデート確認
     * @param listener
     */
    void checkCcpaUpdate(CompleteListener listener) {
        // Each guard below reports 0 to the listener and returns. The order is: camera connected,
        // opt-out flag, privacy policy state, time zone, then the 24-hour window. Only a call that
        // passes all of them reaches the network.
        AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpa");
        // カメラ側の接続中は確認しない
        if (connectCamera) {
            AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpa カメラ接続中なのでCCPA更新確認はしない");
            if (null != listener) {
                listener.onComplete(0, null);
            }
            return;
        }
        SettingsStore settings = getOIShareApplication().getPreferences();
        // 次回以降 CCPA更新確認しないチェックしている場合は何もしない
        if (settings.getBoolean("is.CCPA_NoCheck")) {
            AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpa CCPA更新確認しないフラグ");
            if (null != listener) {
                listener.onComplete(0, null);
            }
            return;
        }
        
        // プライバシーポリシーが同意されていない場合は確認しない
        if (settings.getInt("is.privacyPolicyState") != 1) {
            AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpa プライバシーポリシーが同意されいない場合は更新確認しない");
            if (null != listener) {
                listener.onComplete(0, null);
            }
            return;
        }

        // タイムゾーンチェック
        // タイムゾーンが「Los Arelos」以外の場合は何もしない
        TimeZone tz = TimeZone.getDefault();
        // The offset for the current instant already includes daylight saving, so the test below
        // pairs each offset with the matching daylight state.
        int offset = tz.getOffset(new Date().getTime());
        
        // Passes only for UTC-8 outside daylight time (-28,800,000 ms = -8 h) or UTC-7 during it
        // (-25,200,000 ms = -7 h); any other zone reports 0 and ends the check. The empty
        // then-branch simply falls through.
        if ((tz.inDaylightTime(new Date()) == false && -28800000 == offset)
            || (tz.inDaylightTime(new Date()) && -25200000 == offset)) {
        } else {
            if (null != listener) {
                listener.onComplete(0, null);
            }
            AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpa タイムゾーンが対象ではないので更新確認しない");
            return;
        }

        // 前回の確認から24時間以内なら確認しない
        long checkDateTime = settings.getLong("long.CCPA_CheckDateTime");
        // A stored time of 0 or less skips the 24-hour test, so the fetch goes ahead.
        if (0 < checkDateTime) {
            // 86,400,000 ms is 24 h. For example, a check stored 10 hours ago gives a sum still in
            // the future, so no request is made.
            if (checkDateTime + 86400000 > System.currentTimeMillis()) {
                if (null != listener) {
                    listener.onComplete(0, null);
                }
                AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpa 前回の更新確認が24時間以内なのでCCPA更新確認はしない");
                return;
            }
        }
        fetchCcpaHtml(listener);
    }
    
    /**
     * CCPA情報取得
     */
    void fetchCcpaHtml(final CompleteListener completeListener) {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpaHtml");
        // 更新確認 HTTP通信
        String url = null;
        // The test-server setting selects an alternate plain-HTTP URL in place of the public
        // notice page.
        if (Utilities.isTestServerEnabled(getApplicationContext())) {
            url = "http://192.168.1.77/privacy_managementprivacy/privacy.html";
        } else {
            url = "https://www.camera-vendor.example/en/privacy_management/global_notice_en.html";
        }
        HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
            @Override
            public void onError(int cancelId, Throwable throwable, int rr) {
                // cancelId is passed on as the result code, so the listener in startCheckFlow
                // treats the outcome as updated only if it equals 200.
                AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpaHtml.onError　statusCode=" + cancelId);
                if (null != completeListener) {
                    completeListener.onComplete(cancelId, null);
                }
            }
            
            @Override
            public void onReceive(int statusCode, Map header, byte[] bytes) {
                AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpaHtml.onReceive　statusCode=" + statusCode);
                // A response without a body returns before the check time is stored, so the
                // 24-hour window is not started and the next launch tries again.
                if (null == bytes) {
                    if (null != completeListener) {
                        completeListener.onComplete(0, null);
                    }
                    return;
                }
                
                String resultStr = new String(bytes);
                String startTag = "<!-- LastUpdate:";
                String endTag = "-->";
                String updateString = null;
                int start = -1;
                int end = -1;
                try {
                    // The date is taken from an HTML comment: the text between the LastUpdate
                    // marker and the first closing marker after it.
                    start = resultStr.indexOf(startTag);
                    end = resultStr.indexOf(endTag, start);
                    
                    // A missing marker gives -1, which fails this test and leaves updateString
                    // null, so no update date is derived.
                    if (0 < start && 0 < end) {
                        updateString = resultStr.substring(start + startTag.length(), end);
                        updateString = updateString.trim();
                        // Slashes and dashes are removed, after the surrounding spaces are
                        // trimmed, so separated date forms collapse to the yyyyMMdd digits parsed
                        // below.
                        updateString = updateString.replace("/", "");
                        updateString = updateString.replace("-", "");
                        AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpaHtml.onReceive　updateString=" + updateString);
                    } else {
                        updateString = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reports the result as -1 to the listener, which startCheckFlow treats as not
                    // updated; the date handling below still runs.
                    statusCode = -1;
                }
                
                long update = -1L;
                if (!Utilities.isEmpty(updateString)) {
                    // yyyyMMddのフォーマットで日時に変換
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
                    Date simpleDate = null;
                    try {
                        // Text that does not parse leaves simpleDate null, so update stays -1.
                        simpleDate = format.parse(updateString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (null != simpleDate) {
                        update = simpleDate.getTime();
                    }
                }

                SettingsStore settings = getOIShareApplication().getPreferences();
                long preDate = -1L;
                
                // When no date was found, preDate stays -1, and -1 < -1 is false, so a page
                // without a date never counts as an update.
                if (0 < update) {
                    preDate = settings.getLong("long.CCPA_UpdateTime");
                    // A negative stored time falls back to a fixed baseline date, so the first
                    // successful check reports an update only for a page dated after that
                    // baseline.
                    if (0 > preDate) {
                        // 前回チェック時の更新日時が無ければ2021年1月20日をセット
                        Calendar cal = Calendar.getInstance();
                        // Calendar months are zero-based here; the time of day stays the one taken
                        // from getInstance().
                        cal.set(2021, 0, 20);
                        AppLogger.debugIfLoggable(TAG, TAG + "checkCcpa update=" + cal.toString());
                        preDate = cal.getTimeInMillis();
                    }
                }
                
                // Strictly newer wins, and the page date is then stored, so the same page read
                // again on a later day compares equal and is not reported twice.
                if (preDate < update) {
                    // 更新された
                    AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpaHtml.onReceive　CCPAが更新されている");
                    ccpaUpdated = true;
                    settings.putLong("long.CCPA_UpdateTime", update);
                } else {

                    // 更新されていいない
                    AppLogger.debugIfLoggable(TAG, TAG + ".checkCcpaHtml.onReceive　CCPAが更新されていいない");
                }
                // CCPA更新確認時間更新
                settings.putLong("long.CCPA_CheckDateTime",System.currentTimeMillis());
                // The check time was just saved whether or not an update was found, which starts
                // the 24-hour window tested in checkCcpaUpdate; statusCode is the HTTP status, or
                // -1 after a parse exception.
                if (null != completeListener) {
                    completeListener.onComplete(statusCode, null);
                }
            }
            
            @Override
            public String onProgress(long total, long read) {
                return null;
            }
        };
        getOIShareApplication().getHttpClient().request(url, callback, 3000);
    }


    /**
     * The cast requires that OIShareApplication is the application class this activity runs under.
     */
    public OIShareApplication getOIShareApplication() {
        return (OIShareApplication)this.getApplication();
    }

    /**
     * 位置情報の設定有効チェック
     * @return
     */
    public boolean checkLocationEnabled() {
        // The flag flips only when startCheckFlow actually evaluates this test, and it is set
        // before the result is known, so a disabled result still counts as checked.
        locationChecked = true;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isLocationEnabled();
    }

    /**
     * Activity Result
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code counts, whether the user turned location on or backed out.
        super.onActivityResult(requestCode, resultCode, data);
        // Resolution dialog returns result.
        if (RESOLUTION_REQUEST_CODE == requestCode) {
            // The flag is consumed in onResume, which runs after this callback when the activity
            // returns to the foreground.
            resolutionResultOk = true;
        }
    }

    /**
     * Change Configuration
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, TAG + ".onConfigurationChanged");
        }
        super.onConfigurationChanged(newConfig);

        // The natural orientation is re-applied after each configuration change this activity
        // receives.
        Utilities.applyNaturalOrientation(CheckPermissionsActivity.this);
    }

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debugIfLoggable(TAG, TAG + ".onCreate ");
        setContentView(R.layout.activity_splash_check_permissions);

        Intent intent = getIntent();
        if (null != intent) {
            // Both extras come from InitializeActivity. The module extra is removed from the
            // intent, and the copy kept in startFromModule is forwarded to HomeActivity.
            connectCamera = intent.getBooleanExtra("IntentDataConnectCamera", false);
            startFromModule = intent.getStringExtra("IntentDataStartFromModule");
            intent.removeExtra("IntentDataStartFromModule");
        }

        AppLogger.debugIfLoggable(TAG, TAG + ".onCreate mConnectCamera=" + connectCamera);

        int sdkInt = Build.VERSION.SDK_INT;

        // 許可されている権限を取得
        boolean hasStoragePermission;
        boolean hasLocationPermission;
        // WRITE_EXTERNAL_STORAGE alone is enough; otherwise the read permission for the running
        // version is checked, and on Android 13 and above READ_MEDIA_IMAGES stands for the image
        // and video pair requested later.
        hasStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasStoragePermission) {
            if (Build.VERSION_CODES.TIRAMISU <= sdkInt) {
                hasStoragePermission = checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            } else {
                hasStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
        }
        hasLocationPermission =
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
        // The local result is copied into the field read by requestLocationPermission and
        // showLocationPermissionDialog.
        this.hasLocationPermission = hasLocationPermission;

        // Storage is asked for first; location is asked for only after storage is granted, through
        // the STORAGE_REQUEST_CODE result.
        if (hasStoragePermission && hasLocationPermission) {
            // 両方の権限許可がある場合はCCPA更新チェック
            startCheckFlow();
        } else if (!hasStoragePermission) {
            // ストレージ権限なければ、ストレージ権限が必要な理由を表示
            showStoragePermissionDialog();
        } else {
            showLocationPermissionDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 権限取得結果の受信
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each case moves one step along the startup flow; a request code not listed here is
        // ignored.
        switch (requestCode) {
            case STORAGE_REQUEST_CODE:
                // An empty grantResults array passes this loop without a denial and goes on to the
                // location step.
                for (int grantResult: grantResults) {
                    // 1つでも拒否された場合
                    if (PackageManager.PERMISSION_GRANTED != grantResult) {
                        showExitDialog();
                        return;
                    }
                }
                showLocationPermissionDialog();
                break;

            case LOCATION_REQUEST_CODE:
                // リクエストした権限と認証結果が両方1つ以上取得できた場合
                boolean hasLocationPermission = true;
                for (int grantResult: grantResults) {
                    // 1つでも拒否された場合
                    if (PackageManager.PERMISSION_GRANTED != grantResult) {
                        hasLocationPermission = false;
                        break;
                    }
                }
                // The flow continues whether or not location was granted.
                startCheckFlow();
                break;

            case MEDIA_LOCATION_REQUEST_CODE:
                // ACCESS_MEDIA_LOCATION 権限の結果に関わらずフローを継続
                startCheckFlow();
                break;
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 位置情報設定の結果後
        if (resolutionResultOk) {
            resolutionResultOk = false;
            startCheckFlow();
        }
    }
}
