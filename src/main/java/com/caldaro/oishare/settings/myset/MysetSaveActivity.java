/*
 * Lets the user pick myset entries reported by the camera and fetches and saves the chosen ones.
 * On open, a worker thread asks for the mode list and then each mode's name, blocking on a lock
 * that ModeCheckHandler and KindNameHandler notify, and the UI thread then shows one checkable row
 * per mode. Saving connects to the camera and runs one backup task per selected key on a
 * single-thread executor, and the callbacks in saveListener serialize transfers through
 * transferInProgress. Each result gets a header and is either saved alone or appended to
 * accumulatedData until the last selected part arrives for a combined save.
 */
package com.caldaro.oishare.settings.myset;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.CameraConnector;
import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.CgiResponseParser;

import com.google.android.gms.common.util.ArrayUtils;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.FontFitTextView;
import com.caldaro.oishare.view.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.sellerex.olytools.MysetInfoData;
import jp.co.sellerex.olytools.MysetTools;
import jp.garvefen.olypare.async.RunnableAsyncTask;
import mysetdata.MysetData;
import section.RecyclerAdapter;
import section.SectionAdapter;
import section.SectionBuilder;

public class MysetSaveActivity extends MysetBaseActivity {
    /**
     * Uses the base class's simple name, so log lines from this activity and its handler classes
     * share one tag.
     */
    static final String TAG = MysetBaseActivity.class.getSimpleName();

    // 非同期処理完了リスナー
    interface MysetListListener extends EventListener {
        /**
         * Called on the UI thread with the raw '|'-separated mode string once the names are
         * loaded.
         */
        void onMysetListReady(String modeList);
    }

    /**
     * Reports whether the mode-list request succeeded and its kind list contained a "current"
     * entry.
     */
    interface ModeCheckListener extends EventListener {
        void onModeChecked(boolean supported);
    }

    /**
     * Metadata for the part being saved; replaced by every onRequest, then filled by onVersion and
     * populateMysetInfo.
     */
    private MysetData mysetInfo = null;

    /**
     * Raw '|'-separated mode list from the response's "mode" element; package-visible so
     * ListReadyRunnable can read it.
     */
    String mode = null;

    /**
     * Raw "kind" value; the mode check passes only when its '|'-separated entries include
     * "current".
     */
    private String kind = null;

    /**
     * Set from the save-type dialog; when true each fetched part is appended to accumulatedData
     * and a single file is written after the last one.
     */
    private boolean combinedSave = false;
    /**
     * Claimed by onRequest before a transfer and released when a combined part completes or by
     * abortSave; other tasks poll it while it is set.
     */
    private boolean transferInProgress = false;
    /**
     * 1-based count of parts received in a combined save; the final part is the one that arrives
     * when it equals the selection size.
     */
    private int currentIndex = 1;
    /**
     * OR of the slot flags of every key requested since the last abortSave; null means no request
     * yet.
     */
    private Integer flagBits = null;
    /**
     * Flag of the most recently requested key only, written into that part's header.
     */
    private Integer lastFlagBits = null;

    private RecyclerAdapter mysetAdapter;

    /**
     * Backup tasks started by the current connection; scanned for cancellation and running state,
     * and cancelled by abortSave.
     */
    private ArrayList tasks = new ArrayList();
    /**
     * Filled with every mode when the list is shown; a tap adds or removes that row's key.
     */
    private ArrayList selectedNames = new ArrayList();

    /**
     * Mode key to camera-supplied name; an empty string marks a name that was never requested.
     * Written by KindNameHandler and the worker, read when rows bind.
     */
    Map kindNames = new HashMap<String, String>();

    /**
     * Written by the handler classes while holding the worker's lock and read by the worker after
     * each wait.
     */
    Boolean cancelled = false;

    /**
     * Header-prefixed parts collected for the current save; abortSave sets it back to null.
     */
    private byte[] accumulatedData;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.debugIfLoggable(TAG, "MysetSaveActivity.onCreate#OnClickListener.onClick#SaveButton");

            onSaveClicked();
        }
    };

    private CameraConnector.ConnectResultListener connectListener = new CameraConnector.ConnectResultListener() {

        @Override
        public void onComplete(int statusCode) {
            AppLogger.debugIfLoggable(TAG, TAG + ".ConnectCamListener statusCode=" + statusCode);

            dismissWaitDialog();
            // Status 1 launches the backup tasks; every other code shows its own dialog and
            // launches nothing.
            switch (statusCode) {
                case 1:
                    // Restart the part count and task list so a new save does not see the previous
                    // one's tasks.
                    currentIndex = 1;
                    tasks.clear();

                    // 選択されたマイセットごとに非同期処理を発行
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    // Iterates the current selection, so rows toggled before the connection
                    // completed are taken into account.
                    Iterator iterator = selectedNames.iterator();

                    while (iterator.hasNext()) {
                        String mysetName = (String) iterator.next();

                        String[] asyncParams = {mysetName};
                        RunnableAsyncTask task = new MysetBackupTask(saveListener,
                                getOiShareApplication(), getApplicationContext()).executeOnExecutor(service,
                                asyncParams);

                        tasks.add(task);
                    }
                    service.shutdown();

                    break;
                case 4:
                    showSsidConfirmDialog(null);
                    dismissWaitDialog();
                    break;
                case 2:
                    showDeviceError();
                    dismissWaitDialog();
                    break;
                case 3:
                    showCommunicationError();
                    dismissWaitDialog();
                    break;
                case 6:
                    showConnectGuide();
                    dismissWaitDialog();
                    break;
                default:
                    showConnectionError();
                    dismissWaitDialog();
                    break;
            }
        }
    };

    private MysetBackupTask.BackupListener saveListener = new MysetBackupTask.BackupListener() {

        @Override
        public void onStart() {
            String progressMessage = getResources().getString(R.string.myset_loading) + "\n\n" + "\n"
                    + getResources().getString(R.string.default_please_wait_message);
            MysetSaveActivity.this.isProgressShowing = true;
            MysetSaveActivity.this.showProgress(true, progressMessage);
        }

        @Override
        public void onComplete(int statusCode, byte[] encodedData) {
            switch (statusCode) {
                case 1: {
                    // ヘッダーを作成して取得データにヘッダーを付加
                    byte[] header = buildMysetHeader(encodedData.length, lastFlagBits);
                    byte[] myset = ArrayUtils.concatByteArrays(header, encodedData);

                    // 取得済みのデータに連結
                    if (accumulatedData == null) {
                        accumulatedData = myset;
                    } else {
                        accumulatedData = ArrayUtils.concatByteArrays(accumulatedData, myset);
                    }

                    // まとめて保存で未取得の種別が残っている場合は次の取得を待つ
                    if (combinedSave && currentIndex != selectedNames.size()) {
                        updateProgress(tasks);
                        // Releasing the transfer lets the next task's onRequest stop polling. With
                        // three keys selected, the first two parts raise currentIndex from 1 to 3
                        // and the third goes on to encoding.
                        transferInProgress = false;
                        currentIndex++;
                    } else {
                        // マイセットデータの保存処理
                        final MysetInfoData infoData = new MysetInfoData();
                        MysetTools tools = new MysetTools();

                        infoData.setSrcData(accumulatedData);
                        tools.encodeMysetData(infoData, new MysetTools.OlyToolsListener() {
                            @Override
                            public void onComplete(int status) {
                                AppLogger.debugIfLoggable(TAG, ".onComplete status=" + status);
                                byte[] savedData = infoData.getOutData();
                                // Missing or empty encoder output resets state and reports a
                                // connection error, and nothing is written.
                                if (savedData == null || savedData.length == 0) {
                                    resetState();
                                    showConnectionError();

                                    return;
                                } else {
                                    // The encoded bytes go to a temporary file whose path is kept
                                    // with the metadata.
                                    String tempPath = saveToTempFile(savedData);
                                    mysetInfo.setDataPath(tempPath);
                                }

                                // Name, title, type and flags are filled only after the data path
                                // is set, and before abortSave clears flagBits.
                                populateMysetInfo();
                                removeMyset(mysetInfo);

                                updateProgress(tasks);
                                // Clears only transfer, data and flags so the next task starts a
                                // fresh part; no task or request is cancelled.
                                abortSave(false);

                                // Counts the tasks still reporting RUNNING; the list is cleared
                                // and the finish path runs only when none remain.
                                long taskCount = 0L;
                                Iterator iterator = tasks.iterator();

                                while (iterator.hasNext()) {
                                    if (((RunnableAsyncTask) iterator.next()).getStatus() == RunnableAsyncTask.Status.RUNNING) {
                                        taskCount = taskCount + 1L;
                                    }
                                }

                                // 全タスクが完了したらプログレス画面を消す
                                if (taskCount == 0L) {
                                    tasks.clear();

                                    // 1秒後にプログレスを消して終了処理を行う
                                    Handler progressHideHandler = new Handler(Looper.myLooper());
                                    progressHideHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgress(false, null);
                                            showToastAndFinish();
                                        }
                                    }, 1000);

                                    // 解析イベントを送信
                                    HashMap params = new HashMap();

                                    params.put("key", "CamSet_Save_from_Camera");
                                    AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(getApplicationContext());

                                    analyticsTracker.logEventWithParams(11, params);
                                }

                            }
                        });
                        break;
                    }
                }
                break;

                // Codes 2 to 6 each show their own error and abort with full cancellation; any
                // other code is ignored.
                case 2:
                    showCommunicationError();
                    abortSave(true);
                    break;

                case 3:
                    showReadError();
                    abortSave(true);
                    break;

                case 4:
                    showSendError();
                    abortSave(true);
                    break;

                case 5:
                    showSaveError();
                    abortSave(true);
                    break;

                case 6:
                    showConnectionError();
                    abortSave(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onVersion(String info, String subInfo) {
            // Depends on onRequest having already created mysetInfo for this transfer.
            mysetInfo.setInfo(info);
            mysetInfo.setSubInfo(subInfo);
        }

        @Override
        public void onRequest(String mysetName) {
            // 通信中の場合はお待ちいただきます
            while (transferInProgress) {
                    /* キャンセルチェック */
                Iterator iterator = tasks.iterator();

                // Gives up as soon as any task in the list is cancelled, leaving
                // transferInProgress and mysetInfo untouched.
                while (iterator.hasNext()) {
                    if (((RunnableAsyncTask) iterator.next()).isCancelled()) {
                        AppLogger.debugIfLoggable(TAG, "キャンセル");
                        return;
                    }
                }

                // Polls every 500 ms; an interrupt is only logged and polling continues.
                try {
                    AppLogger.debugIfLoggable(TAG, "通信待機中です");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Claims the transfer before building metadata so later tasks keep waiting until it is
            // released.
            transferInProgress = true;

            // New metadata per transfer; in a combined save only the last part's metadata gets
            // saved.
            mysetInfo = new MysetData();
            // Several keys saved together use BACKUP_ID; a single selected key keeps its own slot
            // code even when combinedSave is true.
            if (combinedSave == true && selectedNames.size() != 1) {
                // 全マイセットを一まとめにする場合
                mysetInfo.setModeCode(BACKUP_ID);
            } else {
                mysetInfo.setModeCode(MysetSlot.codeForKey(mysetName));

            }
            // フラグの設定
            if (flagBits == null) {
                flagBits = MysetSlot.flagForKey(mysetName);
            } else {
                flagBits = flagBits | MysetSlot.flagForKey(mysetName);

            }
            // Example: requesting key A then key B leaves flagBits as flag(A)|flag(B) and
            // lastFlagBits as flag(B).
            lastFlagBits = MysetSlot.flagForKey(mysetName);

            // Keys ending in "1" get PROTECT_FLAG in both values, but only when the camera reports
            // protection support.
            if(mysetName.matches(".*1$") && getOiShareApplication().getCameraCapability().isProtectSupported()) {
                flagBits = flagBits | PROTECT_FLAG;
                lastFlagBits = lastFlagBits | PROTECT_FLAG;
            }
        }
    };

    /**
     * Action type 1 closes the activity; the Parcelable methods write nothing.
     */
    private ProgressDialogFragment.ProgressListener progressListener2 = new ProgressDialogFragment.ProgressListener() {
        public void onResult(int tag, int actionType) {
            AppLogger.debugIfLoggable(TAG, TAG + ".ProgressDialogFragmentListener onAction tag=" + tag + " actionType=" + actionType);

            if (actionType == 1)
                finish();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    };

    /**
     * Fills metadata from the name map, camera name and current time; it reads combinedSave and
     * flagBits, so it must run before abortSave resets them.
     */
    private void populateMysetInfo() {
        // The key is derived back from the mode code; the name is null when nothing is stored for
        // that key.
        String name = (String) kindNames.get(MysetSlot.keyForCode(mysetInfo.getModeCode()));
        mysetInfo.setName(name);
        String cameraName = getOiShareApplication().getCameraInfo().getCameraName();
        mysetInfo.setCameraName(cameraName);

        // 現在時刻を設定
        long now = System.currentTimeMillis();
        mysetInfo.setSavedTime(now);
        if (combinedSave) {
            // Combined title is the camera name, an underscore and the save date as eight digits.
            String title = cameraName + "_" + DateFormat.format("yyyyMMdd", now);
            mysetInfo.setTitle(title);
        } else {
            String title = null;
            // A missing or empty name falls back to the slot's default string, or to the protected
            // title below; otherwise the title is the mode label followed by the name.
            if (name == null || name.isEmpty()) {
                title = getResources().getString(MysetSlot.resIdForCode(mysetInfo.getModeCode()));

                // マイセット１か動画マイセット１でプロテクトに対応している場合は
                // プロテクト用のタイトルにする
                Integer modeCode = mysetInfo.getModeCode();
                if ((modeCode == MysetSlot.MYSET1.getCode() || modeCode == MysetSlot.MOVIE_MYSET1.getCode())
                    && getOiShareApplication().getCameraCapability().isProtectSupported()) {
                    title = getResources().getString(R.string.myset_protected_room_title);
                }
            } else
                title = modeLabel(mysetInfo.getModeCode()) + name;
            mysetInfo.setTitle(title);
        }
        // データ種別の設定
        if (combinedSave) {
            mysetInfo.setType(22);
        } else {

            MysetKind mysetType = toMysetKind(mysetInfo.getModeCode());
            // Type codes: 22 for a combined save and for any kind other than Image (1) and Movie
            // (21).
            int type = 22;
            switch (mysetType) {
                case Image:
                    type = 1;
                    break;
                case Movie:
                    type = 21;
                    break;
            }

            mysetInfo.setType(type);
        }
        // Flags cover every key requested since the last abortSave, so a combined file carries the
        // flags of all its parts.
        mysetInfo.setFlags(flagBits);
        mysetInfo.setNote(null);
    }

    /**
     * With fromEvent false only per-save state is cleared; true also hides progress and wait
     * dialogs, cancels HTTP requests and cancels every task, leaving the list itself in place.
     */
    final void abortSave(boolean fromEvent) {
        transferInProgress = false;
        accumulatedData = null;
        flagBits = null;
        // キャンセル
        if (fromEvent) {
            showProgress(false, null);
            dismissWaitDialog();
            // トランザクションを開放
            getOiShareApplication().getHttpClient().cancelRequests();

            // タスクを中断
            Iterator iterator = tasks.iterator();

            while (iterator.hasNext()) {
                ((RunnableAsyncTask) iterator.next()).cancel(true);
            }
        }
    }

    /**
     * Runs the blocking load on a new thread so its lock waits stay off the UI thread.
     */
    private void startModeLoad(final MysetListListener listener) {
        new Thread(() -> loadSettingsInBackground(listener)).start();
    }

    /**
     * Returns false without sending when the parser is missing or lacks get_mysetdatamodekind;
     * returns true once sent, the result then arriving through the listener.
     */
    private boolean queryCustomMode(final ModeCheckListener listener) {
        CgiResponseParser cgiParser = getOiShareApplication().getCgiParser();

        if (cgiParser != null && cgiParser.hasCgi("get_mysetdatamodekind")) {
            // The wait dialog is dismissed here on success, or through abortSave in the failure
            // runnable.
            showWaitDialog();
            getOiShareApplication().getHttpClient().requestGet(HttpClient.cameraUrl() + "/get_mysetdatamodekind.cgi", (new HttpClient.ResponseCallback() {
                @Override
                public String onReading(long currentIndex, long totalSize) {
                    AppLogger.debugIfLoggable(TAG, "getType.onReading");
                    return null;
                }

                @Override
                public void onError(int statusCode, Throwable exception, int errorCode) {
                    AppLogger.debugIfLoggable(TAG, "getType.onError");
                    listener.onModeChecked(false);
                }

                @Override
                public void onReceive(int statusCode, Map headers, byte[] responseData) {
                    AppLogger.debugIfLoggable(TAG, "getType.onReceive(http://192.168.0.10/get_mysetdatamodekind.cgi) statusCode=" + statusCode);
                    AppLogger.debugIfLoggable(TAG, TAG + "getType.onReceive(http://192.168.0.10/get_mysetdatamodekind.cgi) contentVal=" + new String(responseData));

                    // マイセットモード名を取得
                    mode = parseXmlValue(responseData, "mode");
                    kind = parseXmlValue(responseData, "kind");
                    // Example: kind "current|x" passes; a kind list without "current" reports
                    // failure.
                    String[] kinds = kind.split("\\|");
                    boolean hasCurrent = false;
                    for (String key : kinds) {
                        if ("current".equals(key)) {
                            hasCurrent = true;
                        }
                    }
                    if (!hasCurrent) {
                        listener.onModeChecked(false);
                        return;
                    }

                    dismissWaitDialog();
                    listener.onModeChecked(true);
                }
            }));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Two phases on a worker thread: fetch the mode list, then each mode's name one at a time.
     * Each waits on lock for the matching handler's notify.
     */
    private void loadSettingsInBackground(final MysetListListener listener) {
        // New lock per load, shared only with the handlers built below.
        final Object lock = new Object();

        // Reset so a failure from an earlier load does not stop this one.
        cancelled = false;

        // Sending while holding lock means the callback's synchronized notify cannot run before
        // wait releases the lock, so no wake-up is lost.
        synchronized (lock) {
            boolean queryResult = queryCustomMode(new ModeCheckHandler(this, lock));
            if (queryResult) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    AppLogger.errorWithCause(TAG, "カスタムモード受信待機処理で問題が発生しました。", ie);
                }
            } else {
                // 処理を中断
                cancelled = true;
                // No request went out, so no handler will notify; the UI is reset and an error
                // shown instead of waiting.
                runOnUiThread(new ResetRunnable(this));
            }
        }

        // True when ModeCheckHandler received a failed check.
        if (cancelled) {
            return;
        }

        synchronized (lock) {
            // The second phase holds the same lock and keeps one name request outstanding at a
            // time.
            String[] modes = mode.split("\\|");
            for (String kindName : modes) {
                // The "current" entry gets no name request.
                if (kindName.equals("current")) {
                    continue;
                }
                boolean queryKindNameResult = requestMysetName(kindName, new KindNameHandler(this, lock, kindName));
                if (queryKindNameResult) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {
                        AppLogger.errorWithCause(TAG, "カスタムモード名受信待機処理で問題が発生しました。", ie);
                    }
                } else {
                    // An unsent request stores an empty name, so the row falls back to its default
                    // title.
                    kindNames.put(kindName, "");
                }

                // A failed name request drops all collected names and ends the loop; the list is
                // still posted.
                if (cancelled) {
                    kindNames.clear();
                    break;
                }
            }

            // 取得したモード一覧をUIスレッドでリスナに通知する。
            runOnUiThread(new ListReadyRunnable(this, listener));
        }
    }

    private void onSaveClicked() {
        // Fewer than two selected keys save separately without asking; otherwise a dialog picks
        // separate (0) or combined (1), and any other index keeps the previous choice.
        if (selectedNames.size() < 2) {
            combinedSave = false;
            startConnection(connectListener);
        } else {
            String[] saveTypes = {
                    getResources().getString(R.string.saves_each),
                    getResources().getString(R.string.saves_momentum) };

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // それぞれ保存
                            combinedSave = false;
                            break;
                        case 1: // まとめて保存
                            combinedSave = true;
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                    // Connecting starts only after a choice is made and the dialog dismissed.
                    startConnection(connectListener);
                }
            };
            showSingleChoiceDialog(saveTypes, getResources().getString(R.string.saves_choice), clickListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myset_save);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.saves_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FontFitTextView saveBtn = findViewById(R.id.myset_save_savebtn);
        // Stays disabled until a row binds while the selection is non-empty.
        saveBtn.setEnabled(false);
        saveBtn.setOnClickListener(saveClickListener);
        // The list appears only after the worker has finished loading the modes and their names.
        startModeLoad(new MysetListListener() {
            @Override
            public void onMysetListReady(String modeList) {
                showMysetList(modeList);
            }
        });
    }

    /**
     * Builds a new adapter with one row per mode, each checked and its key added to selectedNames;
     * "A|B" gives two checked rows and selection [A, B].
     */
    private void showMysetList(String modeList) {
        mysetAdapter = new RecyclerAdapter();
        String[] modes = modeList.split("\\|");
        for (String mode : modes) {
            MysetItem item = new MysetItem(mode, true, kindFromName(mode));
            mysetAdapter.addSection(item);
            selectedNames.add(mode);
        }

        RecyclerView list = findViewById(R.id.myset_save_list_package);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mysetAdapter);
    }

    @Override
    protected void onPause() {
        AppLogger.debugIfLoggable(TAG, "onPause");
        super.onPause();
        // Leaving the screen cancels any ongoing transfer and all its tasks.
        abortSave(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before connecting so only one reconnect follows each resume.
        if (reconnectOnResume) {
            reconnectOnResume = false;
            startConnection(connectListener);
        }
    }

    /**
     * Holds the name, check mark and type icon views of one row.
     */
    private class MysetViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;

        private final TextView nameView;

        private final ImageView checkView;

        private final ImageView typeIconView;

        MysetViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.myset_save_item_name);
            checkView = itemView.findViewById(R.id.myset_save_item_checkicon);
            typeIconView = itemView.findViewById(R.id.myset_save_item_iconview);
        }
    }

    /**
     * One section per mode; it reports zero content items, so the row is drawn through the header
     * view holder.
     */
    private class MysetItem extends SectionAdapter {

        String itemName;
        /**
         * Check state of this row, kept in step with the key's presence in selectedNames.
         */
        boolean selected;

        MysetBaseActivity.MysetKind mysetKind;

        MysetItem(String mode, boolean selected, MysetKind mysetKind) {
            super(SectionBuilder.builder()
                    .itemResourceId(R.layout.myset_save_item_layout)
                    .headerResourceId(2131493144)
                    .build()
            );
            this.itemName = mode;
            this.selected = selected;
            this.mysetKind = mysetKind;
        }

        /**
         * With a stored name: nameSuffix of the key plus that name. Without one: the protected
         * title for keys ending in "1" when protection is supported, else the slot's default
         * string.
         */
        private String getDisplayName(String itemName) {
            String item = (String) kindNames.get(itemName);
            if (item == null || item.isEmpty()) {
                if(itemName.matches(".*1$") && getOiShareApplication().getCameraCapability().isProtectSupported()) {
                    return getResources().getString(R.string.myset_protected_room_title);
                } else {
                    int resId = MysetBaseActivity.MysetSlot.resIdForKey(itemName);
                    return getResources().getString(resId);
                }
            } else {
                return nameSuffix(itemName) + item;
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            MysetViewHolder holder = (MysetViewHolder) viewHolder;

            String itemName = getDisplayName(this.itemName);
            holder.nameView.setText(itemName);

            // selectedNames is kept up to date by the row taps, independent of binding.
            if (selected) {
                holder.checkView.setImageResource(R.drawable.save_check_dark);
            } else {
                holder.checkView.setImageResource(R.drawable.save_check_off);
            }

            // Only Image and Movie kinds show an icon; any other kind hides it.
            if (mysetKind == MysetKind.Image) {
                holder.typeIconView.setImageResource(R.drawable.saves_flag_image);
                holder.typeIconView.setVisibility(View.VISIBLE);
            } else if (mysetKind == MysetKind.Movie) {
                holder.typeIconView.setImageResource(R.drawable.saves_flag_movie);
                holder.typeIconView.setVisibility(View.VISIBLE);
            } else {
                holder.typeIconView.setVisibility(View.GONE);
            }

            // 1個以上選択されている場合、保存ボタンを活性化
            FontFitTextView saveBtn = findViewById(R.id.myset_save_savebtn);
            if (selectedNames.size() == 0) {
                saveBtn.setEnabled(false);
            } else {
                saveBtn.setEnabled(true);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggle, update the list and rebind all rows so the save button state is
                    // recomputed.
                    selected = !selected;

                    // Each tap flips selected, so adds and removes stay paired; ArrayList.remove
                    // drops the first matching key.
                    if (selected) {
                        outerActivity().selectedNames.add(MysetItem.this.itemName);
                    } else {
                        outerActivity().selectedNames.remove(MysetItem.this.itemName);
                    }
                    mysetAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new MysetViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return null;
        }

        /**
         * Gives the click listener the enclosing activity.
         */
        final MysetSaveActivity outerActivity() {
            return MysetSaveActivity.this;
        }
    }

}
