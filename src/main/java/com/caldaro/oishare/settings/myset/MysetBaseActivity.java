/*
 * Restores saved camera settings files to the camera over Wi-Fi and re-encodes them for sharing.
 * checkFirmwareUpdate compares firmware versions and routes by slot code: backup data goes to
 * loadDefaultMyset, current-settings data to sendMysetWithName without a name, and custom-slot
 * data to queryMysetKind, which collects slot names on a worker thread and shows a pick list.
 * loadMysetFile decodes the file, splits it into MYST records and queues one MysetRestoreTask for
 * each. sendTaskListener serializes those tasks through isSending and reboots the camera after the
 * last one. resetState clears the shared streams, tasks, counters and dialogs after errors and
 * after the reboot.
 */
package com.caldaro.oishare.settings.myset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.firmup.FirmupInfo;
import com.caldaro.oishare.view.ProgressDialogFragment;
import com.caldaro.oishare.view.ToastHelper;
import com.caldaro.oishare.view.ToastPopup;

import app.settings.CameraConnector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.sellerex.olytools.MysetInfoData;
import jp.co.sellerex.olytools.MysetTools;
import jp.garvefen.olypare.async.RunnableAsyncTask;

import mysetdata.MysetData;
import mysetdata.MysetDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.CgiResponseParser;
import app.util.Utilities;

import app.wifi.WifiConnector;

/**
 * マイセット設定アクティビティの基底クラス
 */
public abstract class MysetBaseActivity extends BaseFragmentActivity {
    /**
     * Log tag. MysetEncodeListener and MysetShareListener also log under MysetBaseActivity.TAG.
     */
    static final String TAG = "c";

    /** プログレスダイアログのタグ */
    private static final String FRAGMENT_TAG = MysetBaseActivity.class.getSimpleName() + ":FlagmentTag";
    /** カスタムマイセット名選択ダイアログのタグ  */
    private static final String CUSTOM_SELECT_TAG = MysetBaseActivity.class.getSimpleName() + ":MysetCustomSelectFragmentTag";


    /** マイセット置換種類ID */
    protected enum MysetKind {
        /**
         * toMysetKind matches each code against the high nibble of a slot code. For example, 0x12
         * & 0xF0 = 0x10 gives Image and 0x23 gives Movie. BACKUP 0x01 and CURRENT 0x02 fall to
         * None because their high nibble is 0.
         */
        None(0x0000),
        Image(0x0010),
        Movie(0x0020);

        private final Integer code;

        MysetKind(Integer code) {
            this.code = code;
        }
    }

    /**
     * マイセットスロット定義の列挙体
     * （スロットキー、名前リソースID、スロットラベル、スロットコード、カスタムモード、インデックス、フラグ）
     */
    protected enum MysetSlot {
        /**
         * Slot codes carry the kind in the high nibble (0x1n still, 0x2n movie) and the slot
         * number in the low nibble, which modeLabel reads. Flags are single bits that double in
         * declaration order, so a set of slots fits in one int mask; BACKUP's flag is 0 and never
         * shows in a mask. Index numbers the ten custom slots from 0 to 9. A still slot and a
         * movie slot with the same number share a name resource ID, so lookups by display name
         * also need a MysetKind to tell them apart.
         */
        BACKUP("backup", 2131821983, "", 0x01, false, -1, 0),
        CURRENT("current", 2131820870, "Current", 0x02, false, -1, 1),
        MYSET1("myset1", 2131820872, "Myset1", 0x11, true, 0, 2),
        MYSET2("myset2", 2131820873, "Myset2", 0x12, true, 1, 4),
        MYSET3("myset3", 2131820874, "Myset3", 0x13, true, 2, 8),
        MYSET4("myset4", 2131820875, "Myset4", 0x14, true, 3, 16),
        MYSET5("myset5", 2131820876, "Myset5", 0x15, true, 4, 32),
        MOVIE_MYSET1("moviemyset1", 2131820872, "MovieMyset1", 0x21, true, 5, 64),
        MOVIE_MYSET2("moviemyset2", 2131820873, "MovieMyset2", 0x22, true, 6, 128),
        MOVIE_MYSET3("moviemyset3", 2131820874, "MovieMyset3", 0x23, true, 7, 256),
        MOVIE_MYSET4("moviemyset4", 2131820875, "MovieMyset4", 0x24, true, 8, 512),
        MOVIE_MYSET5("moviemyset5", 2131820876, "MovieMyset5", 0x25, true, 9, 1024);

        private String key;
        private int resId;
        private String label;
        private int code;
        private boolean isCustom;
        private int index;
        private int flag;

        MysetSlot(String key, int resId, String label, int code, boolean isCustomMode, int index, int flag) {
            this.key = key;
            this.resId = resId;
            this.label = label;
            this.code = code;
            this.isCustom = isCustomMode;
            this.index = index;
            this.flag = flag;
        }

        /**
         * マイセットスロットコードからマイセットスロットキーを取得する。
         * @param code マイセットスロットコード
         * @return マイセットスロットキー
         */
        public static String keyForCode(int code) {
            // Each lookup below is a linear scan of all twelve slots that returns the first match.
            // Codes and keys are distinct, so at most one slot can match.
            for (MysetSlot myset : MysetSlot.values()) {
                if (myset.getCode() == code) {
                    return myset.getKey();
                }
            }
            // An unknown code gives null here, while the int lookups give -1 and isCustomKey gives
            // false.
            return null;
        }

        /**
         * マイセットスロットコードからリソースIDを取得する。
         * @param code マイセットスロットコード
         * @return マイセットスロットのリソースID
         */
        public static int resIdForCode(int code) {
            for (MysetSlot myset : MysetSlot.values()) {
                if (myset.getCode() == code) {
                    return myset.getResId();
                }
            }
            return -1;
        }

        /**
         * マイセットスロットキーからスロットコードを取得する。
         * @param key マイセットスロットキー
         * @return マイセットスロットコード
         */
        public static int codeForKey(String key) {
            for (MysetSlot myset : MysetSlot.values()) {
                // equals is called on the slot key, not on the argument, so a null key matches
                // nothing and yields -1 instead of throwing.
                if (myset.getKey().equals(key)) {
                    return myset.getCode();
                }
            }
            return -1;
        }

        /**
         * マイセットスロットキーからフラグを取得する。
         * @param key マイセットスロットキー
         * @return マイセットスロットのフラグ
         */
        public static int flagForKey(String key) {
            // BACKUP's flag is 0, so 0 is a real answer; only -1 means the key is unknown.
            for (MysetSlot myset : MysetSlot.values()) {
                if (myset.getKey().equals(key)) {
                    return myset.getFlag();
                }
            }
            return -1;
        }

        /**
         * マイセットスロットキーからリソースIDを取得する。
         * @param key マイセットスロットキー
         * @return マイセットスロットのリソースID
         */
        public static int resIdForKey(String key) {
            // requestMysetName's error path passes this result straight to getString, so the mode
            // key must be a slot key there.
            for (MysetSlot myset : MysetSlot.values()) {
                if (myset.getKey().equals(key)) {
                    return myset.getResId();
                }
            }
            return -1;
        }

        /**
         * カスタムモードを判別する。 （myset 1～5、moviemyset 1～5の場合にtrue）
         * @param key マイセットスロットキー
         * @return マイセットスロットのカスタムモードの有無
         */
        public static boolean isCustomKey(String key) {
            // True only for myset1-5 and moviemyset1-5. Backup, current and unknown keys give
            // false, and queryMysetKind relies on that to leave them out of the choice list.
            for (MysetSlot myset : MysetSlot.values()) {
                if (myset.getKey().equals(key)) {
                    return myset.isCustom();
                }
            }
            return false;
        }

        /**
         * マイセットスロットキーからインデックスを取得する。
         * @param key マイセットスロットキー
         * @return インデックス
         */
        public static int indexForKey(String key) {
            // Custom slots give 0 to 9 in declaration order, from myset1 at 0 to moviemyset5 at 9.
            // Backup, current and unknown keys give -1.
            for (MysetSlot myset : MysetSlot.values()) {
                if (myset.getKey().equals(key)) {
                    return myset.getIndex();
                }
            }
            return -1;
        }

        /**
         * フラグからスロットコードを取得する。
         * 0x10000以上の場合はプロテクトビットを除いて判定する。
         *
         * @param flag FLAGビットマスク値
         * @return スロットコード
         */
        public static int slotForFlag(int flag) {
            // Masking with 0xFFFFF and comparing to 0x10000 detects the protect bit (PROTECT_FLAG,
            // 1 << 16) and removes it. Example: 0x10004 becomes 4, which is MYSET2's flag, so the
            // result is 0x12. Without the protect bit, 4 maps to 0x12 directly. A mask of 0
            // matches BACKUP's flag and gives 0x01, and a value matching no flag, such as 3, gives
            // -1.
            if ((0xFFFFF & flag) >= 0x10000) {
                flag -= 0x10000;
            }
            for (MysetSlot myset : MysetSlot.values()) {
                if (myset.getFlag() == flag) {
                    return myset.getCode();
                }
            }
            return -1;
        }

        /**
         * カメラのマイセット名からマイセットラベルを取得する。
         * @param base MysetカテゴリーのBaseActivity
         * @param type マイセットの種別
         * @param value マイセット名
         * @return マイセットラベル
         */
        public static String labelForResource(Activity base, MysetKind type, String value) {
            // Compares the localized string of every slot's resource ID with the camera's name,
            // then uses the kind to choose between the still and movie slot that share that
            // string. Example: if value equals MYSET1's string, Image returns "Myset1" and Movie
            // returns "MovieMyset1". This works because MYSET1's key fails ^moviemyset and
            // MOVIE_MYSET1's key fails ^myset. BACKUP and CURRENT never satisfy either pattern.
            // MysetKind.None, or no match at all, gives an empty string.
            for (MysetSlot slot : MysetSlot.values()) {
                String name = base.getResources().getString(slot.getResId());
                if (name.equals(value)) {
                    // スロットの判定 Key情報を取得
                    if (type == MysetKind.Image && slot.getKey().matches("^myset.*")) {
                        // 静止画スロット
                        return slot.getLabel();
                    } else if (type == MysetKind.Movie && slot.getKey().matches("^moviemyset.*")) {
                        // 動画スロット
                        return slot.getLabel();
                    }
                }
            }
            return "";
        }

        /**
         * カメラのマイセット名からキー文字列を取得する。
         * @param base MysetカテゴリーのBaseActivity
         * @param type マイセットの種別
         * @param value マイセット名
         * @return マイセットキー
         */
        public static String keyForResource(Activity base, MysetKind type, String value) {
            // Same matching as labelForResource, but returns the lower-case key. collectMysetNames
            // passes that key as the mode of requestMysetName, and NameRequestListener tests it
            // for a trailing 1.
            for (MysetSlot slot : MysetSlot.values()) {
                String name = base.getResources().getString(slot.getResId());
                if (name.equals(value)) {
                    // スロットの判定 Key情報を取得
                    if (type == MysetKind.Image && slot.getKey().matches("^myset.*")) {
                        // 静止画スロット
                        return slot.getKey();
                    } else if (type == MysetKind.Movie && slot.getKey().matches("^moviemyset.*")) {
                        // 動画スロット
                        return slot.getKey();
                    }
                }
            }
            return "";
        }
        public String getLabel() {
            return label;
        }

        public int getCode() {
            return code;
        }

        public String getKey() {
            return key;
        }

        public int getFlag() {
            return flag;
        }

        public int getResId() {
            return resId;
        }

        public boolean isCustom() {
            return isCustom;
        }

        public int getIndex() {
            return index;
        }
    }

    /** バックアップのスロットコード */
    protected static final Integer BACKUP_ID = MysetSlot.BACKUP.getCode();
    /** マイセットアイコンのリソースID */
    protected static final int[] MYSET_ICON_RES_IDS = {
            2131232987, 2131232988, 2131232989, 2131232990, 2131232991,
            2131232992, 2131232993, 2131232994, 2131232995, 2131232996,
            2131232997, 2131232998, 2131232999, 2131233000, 2131233001,
            2131233002, 2131233003, 2131233004, 2131233005, 2131233006,
            2131233007, 2131233008
    };
    /** プロテクトビットのフラグ（下位17ビット目） */
    protected final static Integer PROTECT_FLAG = (1 << 16);

    /** 現在のカメラ設定ID */
    protected final static Integer CURRENT_ID = MysetSlot.CURRENT.getCode();

    /** マイセット送信中の進捗ダイアログ */
    protected ProgressDialog progressDialog;

    /**
     * Receives every result delivered to resultLauncher. handleActivityResult calls it without a
     * null check, so a subclass must call setResultCallback before anything is launched through
     * getLauncher(10). That includes the share chooser started by MysetShareListener.
     */
    protected interface ResultCallback {
        void onResult(ActivityResult result);
    }

    private MysetBaseActivity.ResultCallback resultCallback;

    /* 結果コールバックのセット */
    protected void setResultCallback(MysetBaseActivity.ResultCallback callback) {
        this.resultCallback = callback;
    }

    /** アラートダイアログ */
    private AlertDialog alertDialog = null;
    /** プログレスダイアログのFragment */
    private ProgressDialogFragment progressFragment;

    /** カメラ接続の通信プロセス用クラス */
    protected CameraConnector cameraConnector;

    /** 送信中フラグ */
    private volatile boolean isSending = false;

    private int unusedIndex = 0;

    /** 通信完了プロセス数 */
    private int completedCount = 1;

    /** Myset送信進捗数 */
    protected int progressValue = 0;

    /** Mysetストリーム */
    private ArrayList mysetStreams = new ArrayList();

    /** 送信タスクリスト   */
    private ArrayList sendTasks = new ArrayList();

    /** WiFi接続時のSSID確認フラグ */
    protected boolean pendingSsidConfirm = false;

    /** WiFi接続時のSSID確認用SSID */
    protected String pendingSsid = null;

    /** 進捗ダイアログ表示中フラグ */
    protected boolean isProgressShowing = false;

    /** 再接続フラグ * */
    protected boolean isReconnect = false;

    /** A reconnect to retry once when the screen resumes. */
    protected boolean reconnectOnResume = false;

    /** 送信実行中フラグ */
    protected boolean isBusy = false;

    /** WiFi設定画面からの復帰待ちフラグ */
    private boolean waitingWifiConnect = false;
    /** A screen that sets this starts its camera connection again on the next resume. */

    /** WiFiリトライカウント */
    private int wifiRetryCount = 0;

    /** カメラ再起動アナウンス */
    private ToastPopup loadingOverlay = null;

    /** 名前取得エラーフラグ */
    volatile Boolean hasNameError = false;

    /** プログレスダイアログのリスナー */
    private ProgressDialogFragment.ProgressListener progressListener = new ProgressDialogFragment.ProgressListener() {
        /**
         * イベント通知受け取り
         * @param tag 処理タグ
         * @param actionType 処理種別
         */
        @Override
        public void onResult(int tag, int actionType) {
            AppLogger.debugIfLoggable(TAG, TAG + ".ProgressDialogFragmentListener onAction"
                    + " tag=" + tag + " actionType=" + actionType);
            // Action type 1 from the wait spinner closes the whole screen; any other action is
            // only logged.
            if(actionType == 1){
                MysetBaseActivity.this.finish();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        // Nothing is written to the Parcel, so the listener carries no state through one.
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    };

    /** CameraConnectorのコールバック */
    private CameraConnector.ConnectResultListener connectCallback = null;

    /** WiFi接続時のCameraConnector、コールバック * */
    CameraConnector.ManualConnectListener connectStateListener = new CameraConnector.ManualConnectListener() {
        /**
         * WiFiの手動接続を促す
         */
        @Override
        public void onManualConnect() {

            // 画面更新
            Handler main = new Handler(Looper.getMainLooper());
            // Posting to the main looper keeps the dialog work on the UI thread, whatever thread
            // the connector reports from.
            main.post(new Runnable() {
                @Override
                public void run() {

                    // 待機ダイアログを非表示
                    dismissWaitDialog();

                    // 手動接続の案内を表示
                    Resources resources = MysetBaseActivity.this.getResources();
                    // The guidance text is formatted with the SSID stored under
                    // str.PairingCameraSsid.
                    String message = resources.getString(2131820861,
                            MysetBaseActivity.this.getOiShareApplication().getPreferences().getString("str.PairingCameraSsid"));
                    MysetBaseActivity.this.showMessageDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK goes on to connectWifi, which sets waitingWifiConnect so that the
                            // next onResume starts polling for the camera network.
                            MysetBaseActivity.this.connectWifi();
                        }
                    });
                }
            });
        }
    };

    /** マイセット送信タスクのリスナー */
    private MysetRestoreTask.RestoreListener sendTaskListener = new MysetRestoreTask.RestoreListener() {
        /**
         * 送信ブロックの結果に対する処理
         * @param resultCode 処理実行結果コード
         * @param keepWifi 再接続フラグ
         */
        @Override
        public void onResult(int resultCode, boolean keepWifi) {
            AppLogger.debugIfLoggable(TAG, TAG + ".sendTaskListener.onComplete resultCode=" + resultCode);

            // Clearing the flag releases the next task waiting in onTransferStart, so blocks go to
            // the camera one at a time.
            isSending = false;

            // isReconnect only latches from false to true here. Once any block reports keepWifi,
            // the error messages add the reconnect line until resetState clears it.
            if (!isReconnect) {
                isReconnect = keepWifi;
            }

            switch (resultCode) {
                case 1:  // 成功
                    // 進捗ダイアログ更新
                    updateProgress(sendTasks);

                    // completedCount starts at 1 and grows after this check, so it equals the
                    // number of successes including this one. With three records, the third
                    // success compares 3 with 3, logs the analytics event and asks the camera to
                    // reboot.
                    if (completedCount == mysetStreams.size()) {
                        // 全ブロック送信完了時にアナリティクス通知
                        Map<String, String> params = new HashMap<>();
                        params.put("key", "CamSet_Load");
                        AnalyticsTracker tracker =
                                AnalyticsTracker.getInstance(getApplicationContext());
                        tracker.logEventWithParams(11,
                                params);
                        rebootCamera();
                    }
                    completedCount++;
                    break;
                // Each error code shows its message before calling resetState, because the message
                // methods read isReconnect and resetState clears it. Codes outside 1 to 6 are
                // ignored.
                case 2: // カメラから読み取りエラー
                    showReadError();
                    resetState();
                    break;
                case 3: // ファイル保存エラー
                    showSaveError();
                    resetState();
                    break;
                case 4: // マイセット送信エラー
                    showSendError();
                    resetState();
                    break;
                case 5: // マイセット送信キャンセルエラー
                    showSendCancelError();
                    resetState();
                    break;
                case 6: // 通信エラー
                    showConnectionError();
                    resetState();
                    break;
            }
        }

        // showProgress only shows the dialog while isProgressShowing is true, so the flag is set before
        // the call. Here it means the progress dialog should stay up.
        @Override
        public void onStart() {
            // 送信開始前に進捗ダイアログを表示
            String message = getResources().getString(2131821566);
            isProgressShowing = true;
            showProgress(true, message);
        }

        /**
         * 送信ブロックの通信待機
         */
        @Override
        public void onTransferStart() {

            // Blocks the calling thread in 500 ms sleeps while another block holds isSending. If
            // any queued task has been cancelled, it returns at once without taking the flag.
            // Otherwise it takes the flag on exit, and onResult gives it back.
            while (isSending) {

                // キャンセルチェック
                synchronized (sendTasks) {
                    // The scan runs under the sendTasks monitor, the same one resetState holds
                    // while cancelling and clearing the list.
                    for (RunnableAsyncTask checkTask : (ArrayList<RunnableAsyncTask>) sendTasks) {
                        if (checkTask.isCancelled()) {
                            AppLogger.debugIfLoggable(TAG, "\u30ad\u30e3\u30f3\u30bb\u30eb");
                            // 通信待ちループ脱出
                            return;
                        }
                    }
                }

                try {
                    AppLogger.debugIfLoggable("MysetAsyncTaskLoad", "\u901a\u4fe1\u5f85\u6a5f\u4e2d\u3067\u3059 " + Thread.currentThread().getName());
                    AppLogger.debugIfLoggable(TAG, "\u901a\u4fe1\u5f85\u6a5f\u4e2d\u3067\u3059");
                    Thread.sleep(500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            isSending = true;
        }
    };


    /**
     * アクティビティ結果ランチャー
     */
    protected ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleActivityResult(result));

    //////////////////////////////////////////
    //  アラート
    //////////////////////////////////////////

    /* バージョン不一致の表示 */
    protected void showVersionTooOld(String version) {
        Resources resources = getResources();
        String message = resources.getString(2131820972,version);
        showMessageDialog(message, resources.getString(2131820820));
    }

    /* 無効なファイルの表示 */
    protected void showFileError(String message) {
        Resources resources = getResources();
        showMessageDialog(resources.getString(2131820971), resources.getString(2131820820));
    }

    /* 対応外のエラー表示 */
    protected void showUnsupportedError() {
        showMessageDialog(getResources().getString(2131820960),
                getResources().getString(2131820820));
    }

    /* 表示するデータの無いエラー表示 */
    protected void showEmptyDataError() {
        showMessageDialog(getResources().getString(2131820974),
                getResources().getString(2131820820));
    }

    /* デバイスエラーの表示 */
    protected void showDeviceError() {
        showMessageDialog(getResources().getString(2131820994),
                getResources().getString(2131820820));
    }

    /**
     * Delegates to showConnectionError, so it also adds the reconnect line when isReconnect is
     * set.
     */
    protected void showCommunicationError() {
        showConnectionError();
    }

    /* 通信エラーの表示 */
    protected void showConnectionError() {
        String message = getResources().getString(2131820777);
        String close = getResources().getString(2131820820);
        // When a block asked to keep Wi-Fi, a second resource line is appended after a newline.
        // showSendError, showSendCancelError, showReadError and showSaveError build their text the
        // same way.
        if (isReconnect) {
            message += "\n" + getResources().getString(2131820786);
        }
        showMessageDialog(message, close);
    }

    /* カメラ設定送信後にカメラ再起動のアナウンス表示 */
    protected void showLoadingOverlay() {
        // Cancelling the previous overlay first keeps at most one reboot notice on screen.
        if (loadingOverlay != null) {
            loadingOverlay.cancel();
            loadingOverlay = null;
        }
        // 再起動アナウンスを表示
        MysetBaseActivity activity = this;
        String message = getResources().getString(2131821724) + "\n\n"
                + getResources().getString(2131821630);
        loadingOverlay = ToastPopup.makeText(MysetBaseActivity.this, message);
        loadingOverlay.setOnDismissListener(new ToastPopup.DismissListener() {
            @Override
            public void onDismiss() {
                // Only a MysetEditActivity closes when the notice is dismissed; other subclasses
                // stay open.
                if(activity instanceof MysetEditActivity)
                    finish();
            }
        });
        loadingOverlay.show();
    }

    /* 送信失敗の表示 */
    protected void showSendError() {
        String message = getResources().getString(2131820777);
        String close = getResources().getString(2131820820);
        if (isReconnect) {
            message += "\n" + getResources().getString(2131820786);
        }
        showMessageDialog(message, close);
    }

    /* ストレージエラーの表示 */
    protected void showStorageError() {
        showMessageDialog(getResources().getString(2131821762),
                getResources().getString(2131820820));
    }

    /* 送信キャンセルの表示 */
    protected void showSendCancelError() {
        String message = getResources().getString(2131820976);
        String close = getResources().getString(2131820820);
        if (isReconnect) {
            message += "\n" + getResources().getString(2131820786);
        }
        showMessageDialog(message, close);
    }

    /* カメラからマイセットを正常に読み取れなかった場合の表示 */
    protected void showReadError() {
        String message = getResources().getString(2131822173);
        String close = getResources().getString(2131820820);
        if (isReconnect) {
            message += "\n" + getResources().getString(2131820786);
        }
        showMessageDialog(message, close);
    }

    /* カメラ保存失敗の表示 */
    protected void showSaveError() {
        String message = getResources().getString(2131820777);
        String close = getResources().getString(2131820820);
        if (isReconnect) {
            message += "\n" + getResources().getString(2131820786);
        }
        showMessageDialog(message, close);
    }

    /* ダイアログ表示 */
    private void showMessageDialog(String message, String close) {

        // alertDialog is shared with showConfirmDialog and showSsidConfirmDialog. While one is
        // showing, a new message is dropped rather than queued. Each dismiss listener sets the
        // field back to null so the next call can show.
        if(alertDialog != null) {
            if (alertDialog.isShowing()) return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(close, null);

        // The builder is made on the caller's thread, but the dialog is created and shown inside
        // runOnUiThread. Callers on other threads therefore still get the dialog created on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Utilities.setDefaultDialogFontSize(alertDialog);
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        alertDialog = null;
                    }
                });

                // ダイアログ表示
                alertDialog.show();
            }
        });
    }

    /**
     * カスタムマイセット選択画面
     */
    protected void showCustomSettingDialog(String[] samples, String[] nameList, MysetData selectedMyset) {

        Resources resources = getResources();

        String label = resources.getString(2131821781);
        String title = resources.getString(2131822003);
        resources.getString(2131822325);

        // Looking the fragment up by tag prevents a second list dialog while one is already
        // attached.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CUSTOM_SELECT_TAG);
        if (!(fragment instanceof ListDialogFragment)) {
            ListDialogFragment mysetDialogFragment = ListDialogFragment.newInstance(title, label, nameList, 0, new ListDialogFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(int tag, int selectPos) {
                    AppLogger.debugIfLoggable(TAG, "MysetBaseActivity.showCustomSettingDialog selectPos=" + selectPos);

                    // -1 means nothing was chosen. The list shows nameList entries, but the
                    // position indexes samples, the slot display names. loadMysetFile later turns
                    // that name into a label through replaceMysetName and labelForResource.
                    if (-1 != selectPos) {
                        sendMysetWithName(selectedMyset, samples[selectPos]);
                    }
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel parcel, int flags) {

                }
            });

            mysetDialogFragment.show(getSupportFragmentManager(), CUSTOM_SELECT_TAG);
        }
    }

    /**
     * カメラ設定反映時　警告ダイアログ（OK,ｷｬﾝｾﾙ）
     * @param labelName 適用したいカスタムマイセットのラベル
     * @param okListener Okボタン時処理用
     */
    protected void showConfirmDialog(final String labelName,
                                   DialogInterface.OnClickListener okListener) {

        if(alertDialog != null) {
            if (alertDialog.isShowing()) return;
        }

        // Unlike showMessageDialog, this builds and shows the dialog directly, so it must be
        // called on the UI thread. It is not cancelable, so only OK (which runs okListener) or
        // cancel closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        String message = getResources().getString(2131821672, labelName);
        builder.setPositiveButton(2131820878, okListener);
        builder.setMessage(message);
        builder.setCancelable(false);

        // キャンセルボタン
        builder.setNegativeButton(2131822325, null);

        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertDialog = null;
            }
        });
        alertDialog.show();
    }

    /**
     * WiFiのSSID確認ダイアログの表示
     * @param ssid WiFiのSSID
     */
    protected void showSsidConfirmDialog(final String ssid) {

        if(alertDialog != null) {
            if (alertDialog.isShowing()) return;
        }

        // The message names the SSID stored under str.wifi.camera.ssid, not the ssid argument; the
        // argument is only kept for when the user returns.
        Object[] replacements = {getOiShareApplication().getPreferences().getString("str.wifi.camera.ssid")};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        String message = getResources().getString(2131820959, replacements);

        // 設定ボタン
        builder.setPositiveButton(2131822252, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields are set before the system Wi-Fi settings open, so they are in place
                // when the screen resumes.
                MysetBaseActivity.this.pendingSsidConfirm = true;
                MysetBaseActivity.this.pendingSsid = ssid;
                Utilities.showWifiSettings(MysetBaseActivity.this);
            }
        });

        builder.setMessage(message);
        builder.setCancelable(false);

        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertDialog = null;
            }
        });

        // ダイアログ表示
        alertDialog.show();
    }

    /* マイセット送信中の進捗ダイアログを表示 */
    protected void showProgress(boolean isShow, final String message) {

        // While isProgressShowing stays true, this reschedules itself every 100 ms on the current looper
        // and calls show() again on the same dialog. The caller's thread must have a Looper, or
        // the Handler cannot be built.
        if(isShow){
            if(!isProgressShowing) return;

            // The dialog is created once and then reused by each 100 ms refresh, so the value set
            // by updateProgress survives. Only creation resets progress to 0, and dismissal below
            // nulls the dialog so the next send starts fresh.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(MysetBaseActivity.this);
                progressDialog.setProgress(0);
            }
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Utilities.setDefaultDialogFontSize(progressDialog);
                }
            });
            progressDialog.show();

            // 100ms後に再度表示処理を呼び出す
            Handler mainThreadHandler = new Handler(Looper.myLooper());
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProgress(true, message);
                }
            }, 100);
        }else{
            // Clearing isProgressShowing here stops the 100 ms refresh at its next tick.
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
                isProgressShowing = false;
            }
        }
    }

    /** WiFiの接続　*/
    private void connectWifi() {
        // Sets waitingWifiConnect so that onResume starts checkConnectWifi when the user comes
        // back from the Wi-Fi settings. checkConnectWifi clears the camera send flag set here.
        AppLogger.debugIfLoggable(TAG, TAG + ".connectWifi29");
        waitingWifiConnect = true;
        running = true;
        getOiShareApplication().setCameraSendFlag(true);
        openWifiSettings();
    }

    /**
     * WiFi設定完了後にチェック
     */
    private void checkConnectWifi() {
        // Polls once a second on the main looper until the camera network is connected or the
        // connect guide is shown; polling starts again on the next resume. The
        // connect guide first appears on the 12th check, when wifiRetryCount has reached 11.
        AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectWifi");

        getOiShareApplication().setCameraSendFlag(false);

        //10回を超えてチェックしたら接続ガイドを表示
        if (10 < wifiRetryCount) {
            running = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConnectGuide();
                }
            });
            wifiRetryCount = 0;
            return;
        }

        // Each miss raises wifiRetryCount before rescheduling, which is what eventually trips the
        // guide branch above.
        if (!getOiShareApplication().getWifiSwitcher().isCameraConnected()) {
            // やり直し
            wifiRetryCount++;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkConnectWifi();
                }
            }, 1000);
            return;
        }

        // A connector already built by startConnection is reused. Otherwise a new one gets the
        // callback that startConnection stored.
        if(cameraConnector == null)
            cameraConnector = new CameraConnector(getOiShareApplication(), connectCallback);

        // On connection, startConnection runs again. waitingWifiConnect is still true at that
        // point, so it takes the connect branch even if isWifiSecurityOrConnected reports false,
        // and then clears the flag.
        cameraConnector.connectWifi(new WifiConnector.WifiConnectListener() {
            @Override
            public void onConnected() {
                // WiFi接続完了
                startConnection(connectCallback);
            }
            @Override
            public void onConnectFailed(int code) {
                // WiFi接続エラー
                waitingWifiConnect = false;
                // Failure clears the waiting flag so later resumes no longer poll, and reports
                // code 7 to the stored callback.
                connectCallback.onComplete(7);
            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onStatus(String status, int code) {

            }

            @Override
            public void onEnabledChanged(boolean enabled) {

            }
        });
    }

    @Override
    protected ActivityResultLauncher<Intent> getLauncher(int requestCode) {
        // Request code 10 maps to this screen's resultLauncher, whose results reach
        // resultCallback. MysetShareListener launches the share chooser with it.
        if (requestCode == 10) {
            return resultLauncher;
        } else return super.getLauncher(requestCode);
    }

    /** 選択結果の判定 */
    private void handleActivityResult(ActivityResult result) {
        resultCallback.onResult(result);
    }

    /**
     * 選択したカメラ設定ファイルを復号し、送信タスクを開始する
     * @param selectedMyset マイセットデータ
     * @param saveName 差し替えるマイセット名
     */
    protected void loadMysetFile(final MysetData selectedMyset, final String saveName) {
        progressValue = 0;
        final OIShareApplication app = getOiShareApplication();
        try(FileInputStream fileStream = new FileInputStream(selectedMyset.getFilePath())) {
            // available() on a local file stream gives its remaining length, which sizes the
            // buffer for the whole file.
            byte[] srcData = new byte[fileStream.available()];
            fileStream.read(srcData);
            final MysetInfoData data = new MysetInfoData();
            final MysetTools tools = new MysetTools();
            data.setSrcData(srcData);
            // The decoder reports through onComplete. Its status is only logged; an empty or
            // missing output is what counts as failure.
            tools.decodeMysetData(data, new MysetTools.OlyToolsListener() {
                @Override
                public void onComplete(int status) {
                    AppLogger.debugIfLoggable(TAG, TAG + ".onComplete status=" + status);
                    byte[] boxData = data.getOutData();
                    if (boxData == null || boxData.length == 0) {
                        // デコード結果が空の場合
                        resetState();
                        showEmptyDataError();
                        return;
                    }

                    // Decoded data may hold several MYST records. Each becomes one stream and
                    // later one send task.
                    List<byte[]> channels = splitMysetRecords(boxData);

                    for (byte[] channelBytes : channels) {
                        // レコードを文字列に変換
                        String resultName = decodeMysetText(channelBytes);

                        // 名前を差し替える必要がある場合は差し替え
                        if (null != saveName) {
                            // The kind comes from the selected data's slot code. For example, 0x13
                            // gives Image, so replaceMysetName looks for "Myset" rather than
                            // "MovieMyset".
                            MysetKind type = toMysetKind(selectedMyset.getSlotCode());
                            resultName = replaceMysetName(resultName, type, saveName);
                        }

                        // ストリーム作成
                        ByteArrayInputStream inputStream = null;
                        // replaceMysetName returns null when the kind is None or the text has no
                        // mode name. The null is still added, so that record still gets a task,
                        // and resetState skips null streams when closing.
                        if (null != resultName) {
                            inputStream = new ByteArrayInputStream(resultName.getBytes());
                        }
                        // Streams are appended to whatever the list already holds, and
                        // completedCount is compared with its size. The list must therefore have
                        // been cleared by resetState since the previous send.
                        mysetStreams.add(inputStream);
                    }

                    dismissWaitDialog();

                    // A single-thread executor runs the restore tasks one after another in record
                    // order. shutdown lets the queued tasks finish but accepts no new ones.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    for (Iterator it = mysetStreams.iterator(); it.hasNext(); ) {
                        // Each task keeps its record stream and the selected data. The returned
                        // task is kept in sendTasks for progress counting, cancel checks and
                        // resetState.
                        sendTasks.add(new MysetRestoreTask(sendTaskListener, app).executeOnExecutor(executor, it.next(), selectedMyset));
                    }
                    executor.shutdown();

                }
            });
        } catch (IOException e) {
            // A read failure shows a file error and resets the send state.
            e.printStackTrace();
            showFileError(e.getMessage());
            resetState();
        }
    }

    /**
     * Mysetデータ内のモード名を指定したマイセット名のラベルに置換する。
     * @param source Mysetデータの文字列
     * @param type マイセットの種類（MysetKind列挙体）
     * @param swapName 挿入する名前
     * @return 置換後の文字列
     */
    private String replaceMysetName(String source, MysetKind type, String swapName) {
        String key = null;
        // Image data names its mode with "Myset" and movie data with "MovieMyset". Any other kind
        // gives null, and the record is then sent as a null stream.
        if (type.equals(MysetKind.Image)) {
            // スロットの判定 Key情報を取得
            key = "Myset";
        } else if (type.equals(MysetKind.Movie)) {
            key = "MovieMyset";
        } else {
            return null;
        }

        // モード名がない場合は置換できない
        int startIndex = source.indexOf(key);
        // indexOf finds the first occurrence only. The target taken below is the key plus the one
        // following character, the slot number. Example: a record containing "Myset3", with
        // swapName resolving to "Myset5", has every "Myset3" replaced by "Myset5", because
        // String.replace changes all occurrences.
        if (startIndex == -1) return null;

        // 置換対象を抽出
        String target = source.substring(startIndex, startIndex + key.length() + 1);

        // 挿入する名前を作成
        String replace = MysetSlot.labelForResource(this, type, swapName);

        // 置換処理
        return source.replace(target, Objects.requireNonNull(replace));
    }


    /* MYSTヘッダー（識別子と2つの値のリトルエンディアン表現）を生成 */
    protected byte[] buildMysetHeader(int payloadLength, int checksum) {
        // Lays out 12 bytes: the ASCII "MYST", then the payload length, then the checksum, with
        // each int written little-endian. Example: payloadLength 0x102 becomes 02 01 00 00.
        // decodeMysetText skips exactly these 12 bytes.
        List<Byte> byteList = new ArrayList<>();
        for (byte item : "MYST".getBytes()) {
            byteList.add(item);
        }

        // ByteBuffer writes big-endian by default, so reverseBytes flips each 4-byte value to
        // little-endian.
        for (byte item : reverseBytes(ByteBuffer.allocate(4).putInt(payloadLength).array())) {
            byteList.add(item);
        }

        for (byte item : reverseBytes(ByteBuffer.allocate(4).putInt(checksum).array())) {
            byteList.add(item);
        }

        // The boxed list is copied into a primitive array of the same length; header is a second
        // copy of that array.
        Byte[] byteArray = byteList.toArray(new Byte[0]);
        byte[] result = new byte[byteArray.length];
        for (int i = 0; i < byteArray.length; i++) {
            result[i] = byteArray[i];
        }
        byte[] header = new byte[byteArray.length];
        System.arraycopy(result, 0, header, 0, result.length);
        return header;
    }

    private byte[] reverseBytes(byte[] src) {
        byte[] dst = new byte[src.length];
        // Fills dst from its last slot backwards while reading src forwards. Example: 00 00 01 02
        // becomes 02 01 00 00.
        for (int srcIndex = src.length - 1, dstIndex = 0; dstIndex < src.length; ) {
            dst[srcIndex--] = src[dstIndex++];
        }
        return dst;
    }


    /* 一時ファイルへの保存処理 */
    protected String saveToTempFile(byte[] myset) {
        // ファイル名作成
        String curtime = (String) DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis());

        // 書き込むファイル名
        String targetDir = getFilesDir().getPath() + "/myset";
        // The name is the current time to the second plus .set, under files/myset. Two saves
        // within the same second use the same path, and the directory is not created here.
        String targetFile = targetDir + "/" + curtime + ".set";

        // ファイル書き込み
        try {
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                fos.write(myset);
                fos.flush();
            }
            // Returns the written path, or null when opening or writing fails.
            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /* ファイル書き込み */
    protected void writeFile(byte[] myset, String filePath) {
        // Write failures are only printed, and the method returns normally either way, so the
        // caller gets no signal.
        try(FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(myset);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides every slot marker, then shows one marker per slot bit in slots. A connector after a
     * slot is shown when any later slot in declaration order is also set. Example: slots = 2 | 4
     * (CURRENT and MYSET1) shows mysetLoading1 and, because MYSET1 follows, mysetLoading1L.
     * mysetLoading2i appears, but its connector mysetLoading21 stays hidden because no later bit
     * is set.
     */
    protected void updateSlotVisibility(LinearLayout slotLayout, Integer slots) {

        // 全スロット非表示
        slotLayout.findViewById(R.id.mysetLoading1).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading1L).setVisibility(View.GONE);

        slotLayout.findViewById(R.id.mysetLoading2i).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2a).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2b).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2c).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2d).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2e).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2f).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2g).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2h).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading2j).setVisibility(View.GONE);

        slotLayout.findViewById(R.id.mysetLoading21).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading22).setVisibility(View.GONE);

        slotLayout.findViewById(R.id.mysetLoading31).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading32).setVisibility(View.GONE);
        slotLayout.findViewById(2131296906).setVisibility(View.GONE);

        slotLayout.findViewById(R.id.mysetLoading41).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading42).setVisibility(View.GONE);

        slotLayout.findViewById(R.id.mysetLoading51).setVisibility(View.GONE);
        slotLayout.findViewById(R.id.mysetLoading52).setVisibility(View.GONE);

        // A null mask leaves every marker hidden.
        if(slots == null) return;

        if ((slots & MysetSlot.CURRENT.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading1).setVisibility(View.VISIBLE);

            if (hasFlagAfter(slots, MysetSlot.CURRENT.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading1L).setVisibility(View.VISIBLE);
            }
        }

        if ((slots & MysetSlot.MYSET1.getFlag()) != 0) {

            // The protect bit 0x10000 lies above every slot flag (the highest is 1024). It changes
            // only the icons of the first still slot and the first movie slot.
            ImageView imageView = slotLayout.findViewById(R.id.mysetLoading2i);
            // 保護フラグがある場合は、アイコンを変更する
            if ((slots & PROTECT_FLAG) != 0) {
                imageView.setImageResource(2131232970);
            } else {
                imageView.setImageResource(2131232971);
            }
            slotLayout.findViewById(R.id.mysetLoading2i).setVisibility(View.VISIBLE);

            if (hasFlagAfter(slots, MysetSlot.MYSET1.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading21).setVisibility(View.VISIBLE);
            }
        }

        if ((slots & MysetSlot.MYSET2.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading2a).setVisibility(View.VISIBLE);

            if (hasFlagAfter(slots, MysetSlot.MYSET2.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading22).setVisibility(View.VISIBLE);
            }
        }

        if ((slots & MysetSlot.MYSET3.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading2b).setVisibility(View.VISIBLE);

            if (hasFlagAfter(slots, MysetSlot.MYSET3.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading31).setVisibility(View.VISIBLE);
            }
        }

        if ((slots & MysetSlot.MYSET4.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading2c).setVisibility(View.VISIBLE);

            if (hasFlagAfter(slots, MysetSlot.MYSET4.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading32).setVisibility(View.VISIBLE);
            }
        }

        if ((slots & MysetSlot.MYSET5.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading2d).setVisibility(View.VISIBLE);

            if (hasFlagAfter(slots, MysetSlot.MYSET5.ordinal())) {
                slotLayout.findViewById(2131296906).setVisibility(View.VISIBLE);
            }
        }


        if ((slots & MysetSlot.MOVIE_MYSET1.getFlag()) != 0) {
            ImageView imageView = slotLayout.findViewById(R.id.mysetLoading2e);
            // 保護フラグがある場合は、アイコンを変更する
            if ((slots & PROTECT_FLAG) != 0) {
                imageView.setImageResource(2131232978);
            } else {
                imageView.setImageResource(2131232979);
            }
            slotLayout.findViewById(R.id.mysetLoading2e).setVisibility(View.VISIBLE);
            if (hasFlagAfter(slots, MysetSlot.MOVIE_MYSET1.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading41).setVisibility(View.VISIBLE);
            }
        }

        if ((slots & MysetSlot.MOVIE_MYSET2.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading2f).setVisibility(View.VISIBLE);
            if (hasFlagAfter(slots, MysetSlot.MOVIE_MYSET2.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading42).setVisibility(View.VISIBLE);
            }
        }

        if ((slots & MysetSlot.MOVIE_MYSET3.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading2g).setVisibility(View.VISIBLE);
            if (hasFlagAfter(slots, MysetSlot.MOVIE_MYSET3.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading51).setVisibility(View.VISIBLE);
            }
        }

        if ((slots & MysetSlot.MOVIE_MYSET4.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading2h).setVisibility(View.VISIBLE);
            if (hasFlagAfter(slots, MysetSlot.MOVIE_MYSET4.ordinal())) {
                slotLayout.findViewById(R.id.mysetLoading52).setVisibility(View.VISIBLE);
            }
        }

        // The last slot has no connector, since no slot follows it.
        if ((slots & MysetSlot.MOVIE_MYSET5.getFlag()) != 0) {
            slotLayout.findViewById(R.id.mysetLoading2j).setVisibility(View.VISIBLE);
        }
    }


    private boolean hasFlagAfter(Integer slots, int ordinal) {

        // 渡されたスロットの後続スロットにslotsビットマスク合致があればtrue
        for (MysetSlot mysetSlot : MysetSlot.values()) {
            // Compares ordinal positions, so "after" means later in declaration order. BACKUP's
            // flag is 0 and can never match.
            if (ordinal < mysetSlot.ordinal() && (mysetSlot.getFlag() & slots) != 0) {
                return true;
            }
        }
        return false;
    }

    protected boolean isOtherCamera(String ssid) {
        // True when the SSID of the current Wi-Fi connection differs from ssid.
        return !getOiShareApplication().getWifiSwitcher().getSsid().equals(ssid);
    }

    protected void encodeAndSave(final MysetData selectedMyset, final Map data, final String filePath){
        // Starts the export chain: read the saved file and decode it. MysetEncodeListener then
        // rewrites the metadata and re-encodes, and MysetShareListener writes filePath and offers
        // it to other apps. A read failure is only printed, so the user sees no dialog.
        try(FileInputStream fileStream = new FileInputStream(selectedMyset.getFilePath())) {
            // カメラ設定ファイルを読み込む
            byte[] srcData = new byte[fileStream.available()];
            fileStream.read(srcData);

            // MysetInfoData の srcData にセット
            final MysetInfoData mysetInfoData = new MysetInfoData();
            final MysetTools tools = new MysetTools();
            mysetInfoData.setSrcData(srcData);

            // ライブラリのメソッド呼び出し
            tools.decodeMysetData(mysetInfoData, new MysetEncodeListener(this, mysetInfoData, selectedMyset, data, tools, filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * シングル選択肢ダイアログ表示
     * @param items 項目名リスト
     * @param title ダイアログタイトル
     * @param listener （イベントリスナー）
     */
    protected void showSingleChoiceDialog(final String[] items, final String title, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder ab = new AlertDialog.Builder(MysetBaseActivity.this);
        // Item 0 starts checked. Choosing an item calls listener but does not by itself close the
        // dialog, and the dialog is not cancelable, so the negative button is the built-in way
        // out.
        AlertDialog dialog = ab.setTitle(title)
                .setCancelable(false)
                .setSingleChoiceItems(items, 0, listener)
                .setNegativeButton(2131822325, null)
                .show();
        Utilities.setDefaultDialogFontSize(dialog);
    }

    /**
     * ファイル名作成
     * @param modeName モード名
     * @return パスを含めたファイル名
     */
    protected String buildFileName(String modeName) {

        // 保存名の作成 （モード名_yyyyMMdd.set）
        String cDate = (String) DateFormat.format("yyyyMMdd", System.currentTimeMillis());
        // Files go to the same files/myset directory as saveToTempFile. The same mode name on the
        // same day gives the same path, so a later save replaces the earlier file.
        String mysetPath = getFilesDir().getPath() + "/myset";

        return mysetPath + "/" + modeName + "_" + cDate + ".set";
    }

    /**
     * マイセット受信完了メッセージ表示
     */
    protected void showToast() {
        ToastHelper.makeToastWithText(getApplicationContext(),
                getResources().getString(2131821632), Toast.LENGTH_SHORT).show();
    }

    /**
     * 完了のメッセージを表示し、画面は閉じる
     */
    protected void showToastAndFinish() {
        ToastHelper.makeToastWithText(getApplicationContext(),
                getResources().getString(2131821763), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * マイセットデータ削除
     * @param targetData マイセットデータ
     */
    protected void removeMyset(MysetData targetData) {
        // Removes only the database record and leaves the file. deleteMyset, by contrast, deletes
        // the file and then the record by id.
        MysetDatabase database = new MysetDatabase(this);
        if (database.open() != null) {
            database.open();
            database.remove(targetData);
            database.close();
        }
    }

    /**
     * マイセット削除
     * @param data マイセットデータ
     */
    protected void deleteMyset(final MysetData data) {
        deleteLocalFile(data.getFilePath());
        MysetDatabase database = new MysetDatabase(this);
        database.open();
        database.delete(data.getId());
        database.close();
    }

    /**
     * ファイル削除
     * @param path ファイルパス
     */
    protected void deleteLocalFile(String path) {
        File file = new File(path);
        // The boolean from delete is ignored, so a missing file is not reported.
        file.delete();
    }

    /**
     * 待機ダイアログ表示
     */
    protected void showWaitDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Both the fragment manager tag and the field are checked, so neither an attached fragment
        // nor one already held leads to a second spinner. The spinner's listener closes the screen
        // on action type 1.
        if (!(fragment instanceof ProgressDialogFragment) && progressFragment == null) {
            // プログレスダイアログを表示
            String message = getResources().getString(2131822246);
            progressFragment = ProgressDialogFragment.createSpinner(message, true, true, progressListener);

            progressFragment.show(getSupportFragmentManager(), FRAGMENT_TAG);
        }
    }

    /**
     * 待機ダイアログ非表示
     */
    protected void dismissWaitDialog() {
        // Only the fragment held in the field is dismissed. The field is cleared so showWaitDialog
        // can show again.
        if(progressFragment != null) {
            progressFragment.dismiss();
            progressFragment = null;
        }
    }

    /**
     * データをMYST区切りのレコードに分割する
     */
    protected List splitMysetRecords(byte[] data) {
        // ISO-8859-1 maps every byte to one char and back, so binary record contents survive the
        // round trip through String.
        Charset encode = StandardCharsets.ISO_8859_1;
        List mysetList = new ArrayList();
        String mystString = new String(data, encode);
        // Mysetの切り離し
        String[] mysets = mystString.split("MYST");
        // Index 0 holds whatever came before the first "MYST" (empty when the data starts with it)
        // and is skipped; the identifier removed by split is put back. Example: "MYSTabcMYSTdef"
        // gives "MYSTabc" and "MYSTdef". Data without "MYST" gives an empty list.
        for (int i = 1; i < mysets.length; i++) {
            String item = "MYST" + mysets[i];
            mysetList.add(item.getBytes(encode));
        }
        return mysetList;
    }

    /**
     * 対象のbyteをMyset文字列に変換する。
     * @param decryptBytes　復号したデータのbyte列
     * @return Myset文字列
     */
    private String decodeMysetText(byte[] decryptBytes) {

        String decodedText = new String(decryptBytes);
        byte[] array = decodedText.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(array.length);
        buffer.put(decodedText.getBytes());
        ((Buffer) buffer).flip();

        // The first four bytes are read by absolute index, so the buffer position stays 0 unless
        // the MYST check moves it.
        byte[] header = new byte[4];
        for (int i = 0; i < 4; i++) {
            header[i] = buffer.get(i);
        }
        // 先頭4バイトがMYSTだったらその後の8バイトをとばす
        if (new String(header).equals("MYST")) {
            ((Buffer) buffer).position(12);
        }

        // With the header present, position 12 skips "MYST" plus the two 4-byte fields written by
        // buildMysetHeader, and the rest decodes as UTF-8 text. Without it, the whole record is
        // decoded.
        return StandardCharsets.UTF_8.decode(buffer).toString();
    }

    /** マイセットモードの判定 */
    protected String modeLabel(int code) {
        String prefix = "";
        // The low nibble of the slot code is the slot number. Example: 0x23 gives "C3:", and 0x11
        // gives "C:" in single custom mode or "C1:" otherwise. BACKUP 0x01 and CURRENT 0x02 have
        // low nibbles 1 and 2, so they get the same prefixes as slots 1 and 2. Any other value
        // gives an empty string.
        switch (code & 0x0f) {
            case 1:
                prefix = getOiShareApplication().getCameraSession().isSingleCustomMode() ? "C:" : "C1:";
                break;
            case 2:
                prefix = "C2:";
                break;
            case 3:
                prefix = "C3:";
                break;
            case 4:
                prefix = "C4:";
                break;
            case 5:
                prefix = "C5:";
                break;
            default:
                prefix = "";
                break;
        }
        return prefix;
    }

    /** マイセットモード名からの判定 */
    protected String nameSuffix(String name) {
        // Uses the last character of a display name. Example: a name ending in "4" gives "C4:". A
        // name ending in any character other than 1 to 5 gives an empty prefix.
        if (name.matches(".*1$")) {
            return getOiShareApplication().getCameraSession().isSingleCustomMode() ? "C:" : "C1:";
        } else if (name.matches(".*2$")) {
            return "C2:";
        } else if (name.matches(".*3$")) {
            return "C3:";
        } else if (name.matches(".*4$")) {
            return "C4:";
        } else if (name.matches(".*5$")) {
            return "C5:";
        }
        return "";
    }

    /**
     * 日付時刻パターンの取得
     * @return 日付形式＋時刻の形式文字列
     */
    protected String getDateTimePattern() {
        return getDateFormatPattern() + " kk:mm:ss";
    }

    /**
     * 日付パターンの取得
     * 端末の日付順序に従い年4桁・月2桁・日2桁を"/"区切りで並べる
     * @return 日付形式の形式文字列
     */
    protected String getDateFormatPattern() {
        char[] dateFormatOrder;

        // If the platform cannot give the order, year-month-day is used.
        try {
            dateFormatOrder = DateFormat.getDateFormatOrder(this);
        } catch (Exception e) {
            e.printStackTrace();
            dateFormatOrder = "yMd".toCharArray();
        }

        StringBuilder dateFormatPattern = new StringBuilder();
        for (int i = 0; i < dateFormatOrder.length; i++) {
            // Matching is case-insensitive, but the original character is repeated. The order y,
            // M, d therefore gives "yyyy/MM/dd", keeping the capital M for month.
            switch (String.valueOf(dateFormatOrder[i]).toLowerCase()) {
                case "y":
                    for (int t = 0; t < 4; t++)
                        dateFormatPattern.append(dateFormatOrder[i]);
                    break;
                case "m":
                    for (int t = 0; t < 2; t++)
                        dateFormatPattern.append(dateFormatOrder[i]);
                    break;
                case "d":
                    for (int t = 0; t < 2; t++)
                        dateFormatPattern.append(dateFormatOrder[i]);
                    break;
            }
            // A slash follows only the first two parts, so a three-part order yields exactly two
            // separators.
            if (i < 2) {
                dateFormatPattern.append("/");
            }
        }
        return dateFormatPattern.toString();
    }

    /**
     * バージョン表記を1.2形式に変換する
     * @param version バージョン12の形式
     * @return 1.2形式のバージョン
     */
    protected String formatVersion(String version) {
        // Uses only the first two characters: "12" gives "1.2". A shorter string throws.
        return version.substring(0, 1) + "." + version.substring(1, 2);
    }

    /**
     * Reports one name request. When isSuccess is false, it carries the slot's display name from
     * resources instead of the camera's answer.
     */
    protected interface NameCallback extends EventListener {
        public void onNameResult(boolean isSuccess, String mysetName);
    }

    /**
     * Reports a whole collection; isSuccess is false when a name request failed.
     */
    protected interface NameListCallback extends EventListener {
        public void onNamesCollected(boolean isSuccess, ArrayList nameList);
    }


    /**
     * カメラからマイセット名を取得する
     * @param mode  取得するmodeの対象文字列
     * @return 要求した場合 true、未対応の場合 false
     */
    protected boolean requestMysetName(final String mode, NameCallback callback) {

        CgiResponseParser cgi = getOiShareApplication().getCameraConfig();
        String command = "get_mysetname";

        // Returns false without making a request when the camera config is missing or lacks this
        // CGI. collectMysetNames then lists the display name unchanged and does not wait.
        if (cgi == null || !cgi.hasCgi(command)) return false;

        // カメラにマイセット名を取得する
        String url = HttpClient.cameraUrl() + "/get_mysetname.cgi?mode=" + mode;

        // The request is asynchronous. Returning true only means callback will be invoked later
        // from onReceive or onError.
        getOiShareApplication().getHttpClient().request(url,
                new HttpClient.ResponseCallback() {
                    @Override
                    public String onReading(final long pos, final long len) {
                        AppLogger.debugIfLoggable(TAG, "getMysetName.onReading");
                        return null;
                    }

                    @Override
                    public void onReceive(int statusCode,
                                              Map headerMap,
                                              byte[] responseBody) {
                        AppLogger.debugIfLoggable(TAG,
                                "getMysetName.onReceive(http://192.168.0.10/get_mysetname.cgi) statusCode=" + statusCode);
                        // 受信データの表示
                        AppLogger.debugIfLoggable(TAG, TAG
                                + "getMysetName.onReceive(http://192.168.0.10/get_mysetname.cgi) contentVal="
                                + new String(responseBody));

                        // xmlからmysetnameデータを取得
                        String mysetName = "";
                        // A result other than "ok" leaves the name empty, yet the callback still
                        // reports success. NameRequestListener then falls back to the display
                        // name.
                        String result = parseXmlValue(responseBody, "result");
                        if(Objects.equals(result, "ok")) {
                            mysetName = parseXmlValue(responseBody, "mysetname");
                        }
                        callback.onNameResult(true, mysetName);
                    }

                    @Override
                    public void onError(int statusCode, Throwable error, int errorCode) {
                        AppLogger.debugIfLoggable(TAG, "getMysetName.onError");
                        // On failure, the slot's own resource string is passed back as the name.
                        callback.onNameResult(false, getResources().getString(MysetSlot.resIdForKey(mode)));
                    }
                });

        return true;
    }

    /**
     * Walks every event of the document and keeps the text of the last start tag named search.
     * Example: "<response><result>ok</result></response>" with "result" gives "ok". No match gives
     * null. A parse error is printed, and the value found so far is returned.
     */
    protected static String parseXmlValue(byte[] responseBody, String search) {
        String xmlText = new String(responseBody);
        String findText = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xmlText));
            int eventType = parser.getEventType();

            while (XmlPullParser.END_DOCUMENT != eventType) {

                if (XmlPullParser.START_TAG == eventType) {
                    if (parser.getName().equals(search)) {

                        findText = parser.nextText();
                    }
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return findText;
    }

    protected void runNameCollectionAsync(MysetData selectedMyset, String[] filterList, final NameListCallback callback) {
        // collectMysetNames blocks on lock.wait, so it runs on a new thread rather than on the
        // caller's.
        new Thread(() -> collectMysetNames(filterList, selectedMyset, callback)).start();
    }

    private void collectMysetNames(String[] filterList, MysetData selectedMyset, NameListCallback callback) {
        // The lock is local to this call and shared with every NameRequestListener it creates.
        // This thread holds it from before each request until wait releases it. A reply that
        // arrives early therefore blocks in onNameResult until the wait has started, so its notify
        // is not lost, and requests go out one at a time.
        Object lock = new Object();
        ArrayList nameList = new ArrayList();
        // Reset before the loop. Each reply overwrites it, so after a break it holds true.
        hasNameError = false;
        synchronized (lock){
            for (String item : filterList) {
                boolean isRequest = requestMysetName(MysetSlot.keyForResource(MysetBaseActivity.this,
                        toMysetKind(selectedMyset.getSlotCode()), item),
                        new NameRequestListener(MysetBaseActivity.this, lock, item, selectedMyset, nameList));
                if(isRequest){
                    try {
                        lock.wait();
                        // A failed reply stops the loop, so later slots are neither asked nor
                        // listed. The UI callback then sees hasNameError, and queryMysetKind falls
                        // back to the plain slot names.
                        if(hasNameError){
                            break;
                        }
                    } catch (InterruptedException e) {
                        AppLogger.errorWithCause(TAG, "\u30ab\u30b9\u30bf\u30e0\u30e2\u30fc\u30c9\u540d\u53d7\u4fe1\u5f85\u6a5f\u51e6\u7406\u3067\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002", e);
                    }
                } else {
                    nameList.add(item);
                }
            }
            // The result is posted to the UI thread while the lock is still held.
            // NameCollectionRunnable reads hasNameError when it runs.
            runOnUiThread(new NameCollectionRunnable(MysetBaseActivity.this, callback, nameList));
        }
    }

    /**
     *  マイセット種類を取得する
     * @param selectedMyset マイセット設定データ
     */
    protected void queryMysetKind(final MysetData selectedMyset) {

        CgiResponseParser cgi = getOiShareApplication().getCameraConfig();
        String command = "get_mysetdatamodekind";

        // Without the kind CGI, the flow ends as a read error before the wait spinner appears.
        if (cgi == null || !cgi.hasCgi(command)) {
            showReadError();
            resetState();
            return;
        }

        // 待機ダイアログ表示
        showWaitDialog();

        final String url = HttpClient.cameraUrl() + "/get_mysetdatamodekind.cgi";

        getOiShareApplication().getHttpClient().request(url,
                new HttpClient.ResponseCallback() {
                    @Override
                    public String onReading(final long pos, final long len) {
                        AppLogger.debugIfLoggable(TAG, "getType.onReading");
                        return null;
                    }

                    @Override
                    public void onReceive(int statusCode,
                                               Map headerMap,
                                               byte[] responseBody) {
                        AppLogger.debugIfLoggable(TAG, "getType.onReceive(" + url + ") statusCode=" + statusCode);
                        // 受信データの表示
                        AppLogger.debugIfLoggable(TAG, TAG
                                + "getType.onReceive(" + url + ") contentVal="
                                + new String(responseBody));

                        // The reply carries "|"-separated lists: mode holds slot keys and kind
                        // holds data kinds. A restore needs "current" among the kinds.
                        String modeList = parseXmlValue(responseBody, "mode");
                        String kindList = parseXmlValue(responseBody, "kind");
                        String[] detailArray = kindList.split("\\|");
                        boolean exist = false;
                        for (String info : detailArray){
                            if("current".equals(info)){
                                exist = true;
                            }
                        }

                        if(!exist){
                            // currentが含まれない場合
                            showReadError();
                            resetState();
                            return;
                        }

                        ArrayList filterList = new ArrayList();
                        ArrayList nameList = new ArrayList();
                        // Keeps only custom slot keys of the same kind as the selected data.
                        // Example: modeList "current|myset1|myset2|moviemyset1" with still data
                        // (slot code 0x1n) keeps myset1 and myset2, stored as their display
                        // strings.
                        MysetKind type = toMysetKind(selectedMyset.getSlotCode());
                        String[] split = modeList.split("\\|");
                        for (String info : split){
                            MysetKind kindCheck = kindFromName(info);
                            if(kindCheck == type && MysetSlot.isCustomKey(info)){
                                filterList.add(getResources().getString(MysetSlot.resIdForKey(info)));
                                nameList.add(getResources().getString(MysetSlot.resIdForKey(info)));
                                if(info.equals(MysetSlot.keyForCode(selectedMyset.getSlotCode()))){
                                    MysetSlot.indexForKey(info);
                                }
                            }
                        }

                        // Names are gathered off the UI thread. The callback shows the camera
                        // names if every request succeeded, otherwise the plain slot names, and
                        // then removes the wait spinner.
                        runNameCollectionAsync(selectedMyset, (String[]) filterList.toArray(new String[0]), new NameListCallback() {
                            @Override
                            public void onNamesCollected(boolean isSuccess, ArrayList nameList) {
                                if(isSuccess){
                                    showCustomSettingDialog((String[]) filterList.toArray(new String[0]), (String[]) nameList.toArray(new String[0]), selectedMyset);
                                } else {
                                    showCustomSettingDialog((String[]) filterList.toArray(new String[0]), (String[]) filterList.toArray(new String[0]), selectedMyset);
                                }
                                dismissWaitDialog();
                            }
                        });
                    }

                    @Override
                    public void onError(int statusCode, Throwable error, int errorCode) {
                        AppLogger.debugIfLoggable(TAG, "getType.onError");

                        showConnectionError();
                        resetState();
                    }
                });

    }

    protected void connectIfNeeded(MysetData selectedMyset, CameraConnector.ConnectResultListener connectCallback) {
        // The current-settings slot asks for confirmation before connecting; every other slot
        // connects at once.
        if(selectedMyset.getSlotCode().equals(CURRENT_ID)){
            // 接続確認ダイアログを表示
            Resources res = getResources();
            showConnectDialog(
                    res.getString(2131821570),
                    res.getString(2131821725),
                    connectCallback);
        } else {
            // カメラと接続
            startConnection(connectCallback);
        }
    }

    /**
     * 接続確認ダイアログの表示
     * @param title タイトル
     * @param message メッセージ
     * @param connectCallback CameraConnectorのコールバック
     */
    protected void showConnectDialog(String title, String message, CameraConnector.ConnectResultListener connectCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String positiveText = getResources().getString(2131822070);
        // Neither back nor an outside touch dismisses it, so only the buttons close it. Cancel
        // does nothing further.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogger.debugIfLoggable(TAG, "MysetSettingsActivity.connectDialog#OnClickListener.onClick#connect");
                startConnection(connectCallback);
            }
        });
        builder.setNegativeButton(2131822325, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Utilities.setDefaultDialogFontSize(dialog);
    }

    /**
     * myset バージョン文字列を取得 （4桁はそのまま、それ以外は5～8文字目を取得）
     * @param version マイセットデータのバージョン
     * @return マイセットバージョン
     */
    protected String extractVersion(String version) {
        // 取得文字数に合わせて数値を返す
        if (version.length() == 4) {
            // A 4-character version is returned as is. Any other length must have at least 8
            // characters and yields characters 4 to 7; for example, "ABCD0130" gives "0130".
            return version;
        } else {
            return version.substring(4, 8);
        }
    }

    /**
     * WiFi接続時の処理
     * @param connectCallback CameraConnectorのコールバック
     */
    protected void startConnection(CameraConnector.ConnectResultListener connectCallback) {

        // The callback is stored so that checkConnectWifi and onConnectFailed can use it after a
        // detour through the Wi-Fi settings.
        this.connectCallback = connectCallback;
        // waitingWifiConnect forces the connect branch when returning from the settings screen.
        // Otherwise, without a usable connection, the user is offered the Wi-Fi settings.
        if(isWifiSecurityOrConnected() || waitingWifiConnect) {
            // 待機ダイアログ表示
            showWaitDialog();

            // WiFi接続中フラグON
            isBusy = true;

            // カメラと接続
            cameraConnector = new CameraConnector(getOiShareApplication(), this.connectCallback);
            // A new connector replaces any earlier one each time. The waiting flag is cleared only
            // after the connect has started.
            cameraConnector.startConnect(true, false, connectStateListener);
            waitingWifiConnect = false;

        } else {
            // WiFi設定画面の表示
            wifiRetryCount = 0;
            // The retry count is reset before the settings detour, so checkConnectWifi gets its
            // full run of checks.
            showChoiceDialog(2131820856,
                    2131821769, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            connectWifi();
                        }
                    });
        }
    }
    /**
     *  マイセット送信の進捗状態を更新する
     * @param tasks AsyncTask
     */
    protected void updateProgress(ArrayList tasks) {
        // 処理開始前
        if (tasks.size() == 0) {
            return;
        }

        // Counts tasks whose status is FINISHED.
        int completeSend = 0;
        for (Iterator it = tasks.iterator(); it.hasNext(); ) {
            RunnableAsyncTask task = ((RunnableAsyncTask) it.next());
            if (task.getStatus() == RunnableAsyncTask.Status.FINISHED) completeSend++;
        }

        // Integer percentage of finished tasks; with 3 tasks and 1 finished, it is 33. The
        // empty-list return above avoids dividing by zero.
        int progress = completeSend * 100 / tasks.size();

        if(progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The overlay is cancelled when the screen pauses. The field keeps the reference, and
        // showLoadingOverlay cancels it again before showing the next one.
        if (loadingOverlay != null) {
            loadingOverlay.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a return from the Wi-Fi settings detour starts polling, and the spinner stays up
        // while checkConnectWifi runs.
        if (this.waitingWifiConnect) {
            running = false;
            showWaitDialog();
            checkConnectWifi();
        }
    }

    /**
     * マイセットを名前の差し替えなしで送信する
     * @param selectedMyset マイセットデータ
     */
    private void loadDefaultMyset(final MysetData selectedMyset) {
        // Backup data is sent unchanged. completedCount is set back to 1 so the reboot fires after
        // the last record.
        completedCount = 1;
        loadMysetFile(selectedMyset, null);
    }

    /**
     * カスタムマイセットの選択を経て送信する
     * @param selectedMyset マイセットデータ
     */
    private void sendCustomMyset(final MysetData selectedMyset) {
        queryMysetKind(selectedMyset);
    }

    /**
     * マイセット名を指定してマイセットを送信する
     */
    private void sendMysetWithName(final MysetData selectedMyset, String cameraValue) {
        // A null cameraValue, used for current-settings data, sends the records without renaming.
        loadMysetFile(selectedMyset, cameraValue);
    }

    private void rebootCamera() {

        // Sent only after the last record succeeds.
        final String cgi = "exec_reboot";
        String url = HttpClient.cameraUrl() + "/" + cgi + ".cgi";

        getOiShareApplication().getHttpClient().request(url,
                new HttpClient.ResponseCallback() {
                    @Override
                    public String onReading(final long pos, final long len) {
                        AppLogger.debugIfLoggable(TAG, "getType.onReading");
                        return null;
                    }

                    @Override
                    public void onReceive(int statusCode,
                                              Map headerMap,
                                              byte[] responseBody) {
                        AppLogger.debugIfLoggable(TAG,
                                "putDataSize.onReceive(" + url + ") statusCode="
                                + statusCode);
                        AppLogger.debugIfLoggable(TAG, TAG
                                + "putDataSize.onReceive(" + url + ") contentVal=");

                        // 1000ms 動作待機
                        Handler handler = new Handler(Looper.myLooper());
                        // The 1000 ms wait runs on the looper of the thread delivering the reply,
                        // which must have one. The reboot notice and resetState follow it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // 再起動アナウンス表示
                                showLoadingOverlay();

                                resetState();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onError(int statusCode, Throwable error, int errorCode) {
                        AppLogger.debugIfLoggable(TAG, "getType.onError");
                        showConnectionError();
                        resetState();
                    }
                });
    }

    /* マイセット送信時のリセット */
    protected void resetState() {

        // Flags are cleared first. Cancelling the tasks under the sendTasks monitor also ends any
        // onTransferStart wait, which checks isCancelled under the same monitor.
        isBusy = false;
        isSending = false;

        // HttpClient のリクエストをクリア
        getOiShareApplication().getHttpClient().clearRequests();

        // 送信ブロックのキャンセル
        synchronized (sendTasks) {
            for (Iterator it = sendTasks.iterator(); it.hasNext(); ) {
                ((RunnableAsyncTask) it.next()).cancel(true);
            }
        }

        // 接続処理のキャンセル
        if(cameraConnector != null) cameraConnector.cancelConnect();

        // ストリームを閉じる
        for (Iterator it = mysetStreams.iterator(); it.hasNext(); ) {
            // Null entries, from records that could not be renamed, are skipped.
            InputStream stream = (InputStream) it.next();
            if (stream == null) continue;
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ストリームのリストをクリア
        mysetStreams.clear();

        dismissWaitDialog();
        // Dismissing the progress dialog also clears isProgressShowing, which stops its 100 ms
        // refresh.
        showProgress(false, null);

        // completedCount returns to 1 and the task list is emptied, so the next send counts from
        // scratch.
        completedCount = 1;
        synchronized (sendTasks) {
            sendTasks.clear();
        }
        isReconnect = false;
    }

    /**
     * ファームウェアバージョンを確認してからカメラ設定を送信する
     * @param selectedMyset カメラ設定データ
     */
    protected void checkFirmwareUpdate(final MysetData selectedMyset) {

        CgiResponseParser cgi = getOiShareApplication().getCameraConfig();
        String command = "fwup_getversions";

        // Firmware versions are needed before any send. Without this CGI, the flow ends as a read
        // error.
        if (cgi == null || !cgi.hasCgi(command)) {
            showReadError();
            resetState();
            return;
        }

        final String url = HttpClient.cameraUrl() + "/" + command + ".cgi";

        getOiShareApplication().getHttpClient().request(url,
                new HttpClient.ResponseCallback() {
                    @Override
                    public String onReading(final long pos, final long len) {
                        return null;
                    }

                    @Override
                    public void onReceive(int statusCode,
                                              Map headerMap,
                                              byte[] responseBody) {

                        // ファームバージョンの情報取得
                        AppLogger.debugIfLoggable(TAG, TAG
                                + ".getVersions.onReceive statusCode=" + statusCode);
                        // 受信データの表示
                        AppLogger.debugIfLoggable(TAG, TAG
                                + ".connectCheck.onReceive contentVal="
                                + new String(responseBody));

                        // ボディのファームウェアバージョンを取得
                        FirmupInfo firmupInfo = FirmupInfo.getInstance(getApplicationContext());
                        firmupInfo.parseProductIds(responseBody);

                        String dataVersionStr = extractVersion(selectedMyset.getFirmVersion());
                        // Versions are compared as integers parsed from 4-character strings.
                        // Example: data "0130" and camera "0120" give 130 > 120, so the send stops
                        // after resetState and showVersionTooOld.
                        int dataVersion = Integer.parseInt(dataVersionStr);

                        int bodyVersion = Integer.parseInt(extractVersion(firmupInfo.getBodyInfo().getFirmwareVersion()));
                        if(bodyVersion < dataVersion) {
                            // カメラのファームウェアバージョンがマイセットデータより古い場合は送信を終了
                            resetState();
                            showVersionTooOld(formatVersion(dataVersionStr));
                            return;
                        }

                        // BACKUP_ID and CURRENT_ID are Integer, so equals compares values. Backup
                        // data is sent as is, current-settings data is sent without a name, and
                        // custom-slot data goes through slot selection.
                        if(selectedMyset.getSlotCode().equals(BACKUP_ID)) {
                            // バックアップを送信する場合
                            loadDefaultMyset(selectedMyset);
                        } else if(selectedMyset.getSlotCode().equals(CURRENT_ID)) {
                            // Current用は選択させない
                            sendMysetWithName(selectedMyset, null);
                        } else {
                            sendCustomMyset(selectedMyset);
                        }
                    }

                    @Override
                    public void onError(int statusCode, Throwable error, int errorCode) {
                        AppLogger.debugIfLoggable(TAG, TAG
                                + ".getVersions.onError statusCode=" + statusCode
                                + " venderCode=" + errorCode);
                        showConnectionError();
                        resetState();
                    }
                });
    }

    protected MysetKind toMysetKind(Integer type) {
        for (MysetKind kind : MysetKind.values()) {
            // Compares the high nibble with each kind's code; for example, 0x25 & 0xF0 = 0x20
            // gives Movie. None's code is 0, so 0x01 and 0x02 give None.
            if ((type & 0xF0) == kind.code) {
                return kind;
            }
        }
        return MysetKind.None;
    }
    protected MysetKind kindFromName(String name) {
        // Prefix matching: "moviemyset3" does not start with "myset", so movie keys fall to the
        // second test. "current" and "backup" give None.
        if(name.matches("^myset.*")){
            return MysetKind.Image;
        }else if(name.matches("^moviemyset.*")) {
            return MysetKind.Movie;
        }
        return MysetKind.None;
    }
}
