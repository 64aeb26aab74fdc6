/*
 * Downloads a firmware image for the type given in the launching intent and passes it to the
 * upload screen. A start click first checks the active network. On cellular it asks the user to
 * confirm, showing the file size when known, and only then fetches a check page to test that the
 * network can be reached. Once that page loads, the type picks the firmware item's URL and a save
 * path under the app root. The HTTP client is handed that path from its reading callback, while a
 * progress dialog fragment and a handler message sent once a second show elapsed and remaining
 * time. On success it launches FirmupUploadActivity with the path and type; the shared running
 * flag blocks a second start while one is in progress.
 */
package com.caldaro.oishare.settings.firmup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.util.AppLogger;
import app.util.Utilities;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.FontFitTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FirmupDownloadActivity extends FirmupBaseActivity {
    private static final String TAG = FirmupDownloadActivity.class.getSimpleName();

    /**
     * Stays -1 when the intent has no type extra; 1, 2 and 3 select getBodyUpdate, getLensUpdate
     * and getFlashUpdate in the switches below, and any other value selects no item.
     */
    private int firmwareType = -1;
    /**
     * Set by onCheckPageLoaded, then read by the existing-file check in downloadFirmware and
     * passed on by openUploadActivity.
     */
    private String firmwarePath = null;

    /**
     * showProgress looks up the fragment by this tag so it reuses a dialog that is already showing
     * instead of stacking a second one.
     */
    private static final String PROGRESS_FRAGMENT_TAG = FirmupDownloadActivity.class.getSimpleName() + ":FlagmentTagProg";
    private FirmupProgressDialogFragment progressDialog;
    private ProgressTimeHandler progressTimeHandler = null;
    /**
     * Set to -1 when a download ends or fails, which makes showProgressTime stop rescheduling
     * itself.
     */
    private long startTime = 0; // 開始時刻
    /**
     * Last remaining-time estimate shown; 0 means none has been shown yet for this download.
     */
    private int prevRemainingTime = 0;
    /**
     * totalBytes and readBytes are written by the download's reading callback and read by the
     * once-a-second showProgressTime tick.
     */
    private long totalBytes = 0L;
    private long readBytes = 0L;

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the activity is started; every result goes to handleResult.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> this.handleResult(result)
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492918);

        // ActionBar表示の設定
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(2131821020);
        }

        // 画面制御
        TextView title = findViewById(R.id.firmup_text_msg);
        FontFitTextView start = findViewById(R.id.button_ok);
        FontFitTextView close = findViewById(R.id.button_cancel);

        start.setOnClickListener(startClickListener);
        close.setOnClickListener(closeClickListener);

        title.setText(2131821033);

        // Intentから情報を取得
        Intent intent = getIntent();
        if( null!=intent ) {
            firmwareType = intent.getIntExtra(INTENT_FIRM_TYPE_KEY, -1);
            // Any type other than 1, including -1 from a missing extra, replaces the message set
            // just above.
            if(1!=firmwareType) {
                title.setText(2131821032);
            }
        }

        // Created here because downloadFirmware and the progress cancel button use this handler
        // without creating it.
        progressTimeHandler = new ProgressTimeHandler(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // Result code 103 is the same one the close button and the back key return, so the
            // launcher gets one code for all three exits.
            setResult(103);
            finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before finish so that it reaches the activity that launched
        // this one.
        setResult(103);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // プログレスを消す
        showProgress(false, null);

        setKeepScreenOn(false);
        running = false;

        // 取得処理停止
        getApp().getHttpClient().cancel();
    }

    @Override
    protected ActivityResultLauncher<Intent> getLauncher(int requestCode) {
        // requestCode is ignored; this single launcher sends every child result to handleResult.
        return resultLauncher;
    }

    private void handleResult(ActivityResult result) {
        int resultCode = result.getResultCode();

        // Only positive codes other than 104 are passed up and close this screen. RESULT_CANCELED
        // (0), RESULT_OK (-1) and 104 leave it open, so a result of 105 would set 105 and finish.
        if ( 0<resultCode ) {
            if( 104!=resultCode ) {
                setResult(resultCode);
                finish();
            }
        }
    }

    //*************************************************************************************
    // ダウンロード処理
    //*************************************************************************************
    View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // Checked first so that repeated taps during a check or download do nothing.
            if( running ) {
                return;
            } else if (null == manager) {
                // With no connectivity service it goes straight to the check page, skipping the
                // cellular prompt.
                fetchCheckPage();
                return;
            }

            Network networkActive = manager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = null;
            // A missing active network or missing capabilities counts as not cellular, so the
            // check proceeds.
            if (null != networkActive) {
                networkCapabilities = manager.getNetworkCapabilities(networkActive);
            }
            if(null != networkCapabilities && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                // On cellular, running is set only if the user confirms in the dialog; declining
                // leaves the button usable.
                showDataConfirmDialog();
                return;
            }
            running = true;
            fetchCheckPage();
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(103);
            finish();
        }
    };

    private void fetchCheckPage() {
        // The URL comes from the system property oishare.internet.check, falling back to the
        // built-in default, with 30000 passed as the timeout argument. The response body is
        // ignored: any response counts as reachable, and both callbacks post to the main looper
        // because they open dialogs.
        getApp().getHttpClient().request(System.getProperty("oishare.internet.check", "https://updates.example/check/index.html"),
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onError(final int statusCode, final Throwable error, final int venderCode) {
                        // メインスレッドで実行する。
                        final Handler handlerMain = new Handler(Looper.getMainLooper());
                        handlerMain.post(new Runnable() {
                            @Override
                            public void run() {
                                showNetworkErrorDialog();
                            }
                        });
                    }

                    @Override
                    public void onReceive(final int statusCode, final Map headers, final byte[] body) {
                        // メインスレッドで実行する。
                        final Handler handlerMain = new Handler(Looper.getMainLooper());
                        handlerMain.post(new Runnable() {
                            @Override
                            public void run() {
                                onCheckPageLoaded();
                            }
                        });
                    }

                    @Override
                    public String onReading(long total, long reading) {
                        // Returns null, while the download's callback returns its save path here.
                        return null;
                    }
                },
                30000 );
    }

    /**
     * データ再取得の確認を出す。
     */
    private void showDataConfirmDialog() {
        final Resources res = getResources();
        String strMsg = "";

        String fileSizeStr = null;
        FirmupInfo.FirmwareItem item = null;
        // The size text comes from the same type switch used for download; an unknown type or a
        // missing item leaves it null.
        switch (firmwareType) {
            case 1:
                item = firmwareManager.getBodyUpdate();
                break;
            case 2:
                item = firmwareManager.getLensUpdate();
                break;
            case 3:
                item = firmwareManager.getFlashUpdate();
                break;
            default:
                break;
        }
        if (null != item) {
            final String tmpFileSize = item.getFileSize();

            if (!Utilities.isEmpty(tmpFileSize)) {
                fileSizeStr = tmpFileSize;
            }
        }

        // ファームサイズの指定がある場合
        long fileSize = 0;
        if (!Utilities.isEmpty(fileSizeStr)) {
            // A size string that is not numeric throws NumberFormatException here.
            fileSize = Long.valueOf(fileSizeStr);
        }

        // 一応 0 も条件に含める
        if (0 < fileSize) {
            // Over 1 MiB shows MB rounded up to one decimal: 5,300,000 bytes is about 5.0545 MB
            // and is shown as 5.1.
            if (fileSize > 1024 * 1024) {
                float fileSizeMB = fileSize / (1024f * 1024f);
                BigDecimal bd = new BigDecimal(fileSizeMB);
                bd = bd.setScale(1, RoundingMode.CEILING); // 切り上げ（ceil）
                float fileSizeDispMB = bd.floatValue();
                strMsg = res.getString(2131821035, fileSizeDispMB);
            } else if (fileSize > 1024) {
                float fileSizeKB = fileSize / 1024f;
                strMsg = res.getString(2131821034, (int) Math.ceil(fileSizeKB));
            }
        }

        // The blank-line separator is added only when a size line comes before the fixed message.
        if (!Utilities.isEmpty(strMsg)) {
            strMsg += "\n\n";
        }
        strMsg += res.getString(2131821676);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(strMsg);
        builder.setCancelable(false);
        builder.setPositiveButton( 2131820909, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                // Confirming follows the same path as a non-cellular start: mark running, then
                // fetch the check page.
                running = true;
                fetchCheckPage();
            }
        });
        // Declining does nothing, and running stays false, so start can be tapped again.
        builder.setNegativeButton( 2131822325,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        final AlertDialog dialog = builder.create();
        // The font size is applied in the show listener, after the dialog's views exist.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();
    }

    private void onCheckPageLoaded() {
        String rootPath = getApp().getRootPath();

        // Without a root path there is nowhere to save the file, so the generic error dialog is
        // shown.
        if (Utilities.isEmpty(rootPath)) {
            showErrorDialog(getResources().getString(2131820961), -1);
            return;
        }

        String checkUrl = null;
        try {
            // If the type's update item is null, the NullPointerException is caught and checkUrl
            // stays null, which leads to the error dialog below. An unknown type does the same.
            switch (firmwareType) {
                case 1:
                    checkUrl = firmwareManager.getBodyUpdate().getUrl();
                    firmwarePath = rootPath + "/b.bin";
                    break;
                case 2:
                    checkUrl = firmwareManager.getLensUpdate().getUrl();
                    firmwarePath = rootPath + "/l.bin";
                    break;
                case 3:
                    checkUrl = firmwareManager.getFlashUpdate().getUrl();
                    firmwarePath = rootPath + "/f.bin";
                    break;
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        if(!Utilities.isEmpty(checkUrl)) {
            downloadFirmware(checkUrl, firmwarePath);
        } else {
            showErrorDialog(getResources().getString(2131820961), -1);
        }
    }

    private void downloadFirmware(final String firmwareUrl, final String savePath) {
        if( Utilities.isEmpty(firmwareUrl) || Utilities.isEmpty(savePath) ) {
            showErrorDialog(getResources().getString(2131820961), -1);
            return;
        }

        // Only for type 1 is a file already at the path reused, skipping the download; other types
        // always download again.
        if( !Utilities.isEmpty(firmwarePath) && new File(firmwarePath).exists() && 1==firmwareType) {
            showProgress(false, null);
            openUploadActivity();
            return;
        }

        // Both delete helpers run before every fresh download, but not on the reuse path above.
        deleteNonMysetFirmwareFiles();
        deleteMysetFiles();

        showProgress(true, getResources().getString(2131820910));
        setKeepScreenOn(true);
        startTime = new Date().getTime(); // 開始時刻を記憶
        // The estimate is reset so the first tick of this download is not compared against the
        // previous run.
        prevRemainingTime = 0;

        // First timer tick after 1000 ms; each tick in showProgressTime schedules the next.
        progressTimeHandler.sendEmptyMessageDelayed(10, 1000);

        getApp().getHttpClient().request(firmwareUrl, new HttpClient.ResponseCallback() {
            @Override
            public String onReading(long total, long reading) {
                AppLogger.debug(TAG, TAG + ".downloadFirmware.onReading total=" + total + " reading=" + reading);
                // プログレス更新
                if( null!=progressDialog ) {
                    // プログレス更新
                    progressDialog.setProgress((int) (reading*100.0/total));
                }

                // ダウンロード時間計算用に保持
                totalBytes = total;
                readBytes = reading;

                // Returned on every chunk; this is how the save path reaches the HTTP client.
                return savePath;
            }

            @Override
            public void onError(final int statusCode, final Throwable error, final int venderCode) {
                AppLogger.debug(TAG, TAG + ".downloadFirmware.onError statusCode=" + statusCode + " venderCode=" + venderCode);

                // ボタンイベント無効
                progressDialog.setButtonEnabled(false);
                final Handler handlerMain = new Handler(Looper.getMainLooper());
                handlerMain.postDelayed(new Runnable() {
                    public void run() {
                        showProgress(false, null);
                    }
                }, 500);

                showErrorDialog(getResources().getString(2131820961), -1);
                startTime = -1;
                running = false;
            }

            /**
             * 正常受信
             */
            @Override
            public void onReceive(final int statusCode, final Map headers, final byte[] body) {
                AppLogger.debug(TAG, TAG + ".downloadFirmware.onReceive statusCode=" + statusCode);

                // ボタンイベント無効
                progressDialog.setButtonEnabled(false);

                final Handler handlerMain = new Handler(Looper.myLooper());
                int delay = 500;
                // The progress dialog closes and the upload screen opens after 10 ms for type 1
                // and after 500 ms for other types.
                if (1 == firmwareType ) {
                    delay = 10;
                }
                handlerMain.postDelayed(new Runnable() {
                    public void run() {
                        showProgress(false, null);
                        openUploadActivity();
                        // Setting startTime to -1 here makes the next tick stop instead of
                        // rescheduling.
                        startTime = -1;
                        setKeepScreenOn(false);
                    }
                }, delay);
            }

        }, 60000);

    }

    private void openUploadActivity() {
        // Avoids launching a child while this activity is closing, for example when a callback
        // arrives after finish.
        if( isFinishing() ) return;

        // アクティビティを開始
        Intent intent = new Intent(FirmupDownloadActivity.this, FirmupUploadActivity.class);
        intent.putExtra(INTENT_FIRM_PATH_KEY, firmwarePath);
        intent.putExtra(INTENT_FIRM_TYPE_KEY, firmwareType);
        // The child's result comes back to handleResult.
        getLauncher(1).launch(intent);
    }

    private void showNetworkErrorDialog() {
        AppLogger.debug(TAG, TAG + "showMessageNetError");
        // Cleared before the finishing check so running is reset even when no dialog is shown.
        running = false;

        if( isFinishing() ) return;
        try {
            // alertDialog is shared with the base class; an older dialog is dismissed so only one
            // shows at a time.
            if (null != alertDialog && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            // AlertDialogを作成・表示する
            AlertDialog.Builder builder = new AlertDialog.Builder(FirmupDownloadActivity.this);
            builder.setTitle(null);
            builder.setMessage(2131820970);
            builder.setCancelable(false);
            builder.setPositiveButton( 2131821974,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            // チェックページロード！
                            fetchCheckPage();
                        }
                    });
            builder.setNegativeButton( 2131820820,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which)
                        {
                        }
                    });
            alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Utilities.setDefaultDialogFontSize(alertDialog);
                }
            });

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The field is cleared only if it still holds this dialog, so a newer dialog
                    // stored there is kept.
                    if (alertDialog == dialog) alertDialog = null;
                }
            });

            // ダイアログ表示
            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgress(boolean show, String msg) {
        AppLogger.debug(TAG, TAG + ".showProgress show=" + show + " mes=" + msg);

        try {
            if (show) {
                // When a fragment with the tag already exists, no new one is made, and
                // progressDialog keeps whatever it held before.
                if (!(getSupportFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG) instanceof FirmupProgressDialogFragment)) {
                    progressDialog = FirmupProgressDialogFragment.newInstance(
                            msg,
                            getResources().getString(2131822325),
                            false,
                            true,
                            new FirmupProgressDialogFragment.OnDialogButtonListener() {
                                @Override
                                public void onButtonClick(int requestTag, int button) {
                                    if (null != progressTimeHandler) {
                                        progressTimeHandler.removeMessages(10);
                                    }
                                    progressDialog = null;
                                    // 取得処理停止
                                    getApp().getHttpClient().cancel();
                                    resetFirmupState();
                                    running = false;
                                }

                                @Override
                                public int describeContents() {
                                    return 0;
                                }

                                @Override
                                public void writeToParcel(Parcel dest, int flags) {
                                }
                            });
                }
                progressDialog.show(getSupportFragmentManager(), PROGRESS_FRAGMENT_TAG);
                progressDialog.setButtonEnabled(true);
            } else {
                // The field is cleared only when a tagged fragment is found and dismissed.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);
                if (fragment instanceof FirmupProgressDialogFragment) {
                    ((FirmupProgressDialogFragment) fragment).dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressTime() {
        AppLogger.debug(TAG, TAG + ".showProgressTime mStartTime=" + startTime);

        // When either condition fails, the method returns without rescheduling, which ends the
        // once-a-second loop.
        if (0 <= startTime && null != progressDialog) {
            long time = new Date().getTime();
            long elapsed = time - startTime; // 経過時間(ミリ秒)

            long elapsedSec = (elapsed / 1000); // 経過時間(秒)
            String timeStr = "";
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Elapsed seconds are formatted through a GMT calendar: 3,725 s becomes " 01:02:05".
            calendar.setTimeInMillis(elapsedSec * 1000);
            timeStr = String.format(Locale.US, " %02d:%02d:%02d",
                    calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            progressDialog.setStatusText(timeStr);

            // 残り時間計算
            int estimateSec = (int) ((totalBytes - readBytes) / ((double) (readBytes / (double) elapsedSec)));
            AppLogger.debug(TAG, TAG + ".showProgressTime 残り時間=" + estimateSec + " mPrevTime=" + prevRemainingTime);
            // If the new estimate is not below the last one shown, the text is left as it is and
            // only the next tick is scheduled, so the displayed time never goes up.
            if( prevRemainingTime>0 && prevRemainingTime<=estimateSec ) {
                // 残り時間が更新されていない
                progressTimeHandler.sendEmptyMessageDelayed(10, 1000);
                return;
            }
            prevRemainingTime = estimateSec;

            String detail = "";
            // Before any bytes are read, the detail text is blank.
            if (0 < readBytes) {
                // Above 60 s it shows whole minutes by integer division, so 150 s shows 2;
                // otherwise it shows seconds.
                if (60 < estimateSec) {
                    detail = String.format(Locale.US, " %d %s", estimateSec / 60, getResources().getString(2131821589));
                } else {
                    detail = String.format(Locale.US, " %d %s", estimateSec, getResources().getString(2131821996));
                }
            }
            progressDialog.setDetailText(detail);
            progressTimeHandler.sendEmptyMessageDelayed(10, 1000);
        }
    }

    static class ProgressTimeHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a closed activity in memory;
         * handleMessage drops messages once it has been collected.
         */
        WeakReference activityRef;

        ProgressTimeHandler(FirmupDownloadActivity outerInstance) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.log(TAG, "HomeActivity#HomeHander");
            }
            activityRef = new WeakReference(outerInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            FirmupDownloadActivity activity = (FirmupDownloadActivity) activityRef.get();
            if (null == activity) {
                return;
            }

            switch (msg.what) {
                // What 10 is the only message code handled; it is sent by downloadFirmware and by
                // showProgressTime itself.
                case 10:
                    activity.showProgressTime();
            }
        }
    };

}
