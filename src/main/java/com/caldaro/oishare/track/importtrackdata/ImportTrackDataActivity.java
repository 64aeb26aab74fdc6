/*
 * Imports activity records from a track database found in a user-chosen folder tree into the app's
 * own activity database. onResume checks the folder URIs kept in the settings store and opens the
 * system folder picker when no granted inner folder exists; picker results arrive in
 * onActivityResult. prepareDatabase copies activity_log.db from GPSLog/ActivityLog into the cache,
 * opens it, and shows a progress dialog whose show callback runs copyTrackRecords on a background
 * thread. New records get their log files copied into app storage before insertion. Counters, the
 * progress field and the content-URI image flag are then read on the main thread to pick the final
 * dialog.
 */
package com.caldaro.oishare.track.importtrackdata;

import activity.ActivityDatabaseAdapter;
import activity.ActivityDetail;
import activity.ActivityImage;
import activity.ActivityInfo;
import activity.MovieLabel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import androidx.fragment.app.Fragment;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.MediaStoreFile;
import app.util.SettingsStore;
import app.util.Utilities;

import androidx.documentfile.provider.DocumentFile;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ProgressDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ログ移行/トラックデータ取り込み用Activity.
 */

public class ImportTrackDataActivity extends BaseFragmentActivity {
    private static final String TAG = "ImportTrackDataActivity";
    /**
     * Tag under which the progress fragment is added, so showLoadDialog and hideLoadDialog find
     * the same instance in the fragment manager.
     */
    private static final String FRAGMENT_TAG = ImportTrackDataActivity.class.getSimpleName() + ":FragmentTag";

    /**
     * InnerStorage内のPath.
     */
    private Uri olympusInnerUri = null;
    /**
     * SDカード内のPath.
     */
    private Uri olympusSdUri = null;

    /**
     * 画像のパスにContentUriが含まれるか.
     */
    private boolean hasContentUriImage = false;

    /**
     * 取得要求したユーザアクションの種別.
     */
    private int pendingRequestCode = -1;

    /**
     * Receives the progress dialog's button result: code 1 finishes the activity, and any other
     * code is only logged. describeContents and writeToParcel are empty, so nothing of this
     * listener is written into a parcel.
     */
    private ProgressDialogFragment.ProgressListener progressListener = new ProgressDialogFragment.ProgressListener() {
        @Override
        public void onResult(int tag, int resultCode) {
            AppLogger.debugIfLoggable(TAG, TAG + ".ProgressDialogFragmentListener onAction tag=" + tag + " actionType=" + resultCode);
            if (resultCode == 1) {
                finish();
            }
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
     * プログレスダイアログ.
     */
    private ProgressDialogFragment progressDialog = null;

    /**
     * 表示中のダイアログ.
     */
    private AlertDialog alertDialog = null;

    /**
     * 移行元のPath内のGPSLogフォルダ.
     */
    private DocumentFile gpsLogDir = null;

    /**
     * コピーの完了数.
     */
    private int copiedCount = 0;
    /**
     * コピーのスキップ数.
     */
    private int skippedCount = 0;

    /**
     * 移行元からコピーしたDB.
     */
    ActivityDatabaseAdapter trackDatabase = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_track_data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.debugIfLoggable(TAG, TAG + ".onPause");

        hideLoadDialog();

        // DBファイル破棄
        deleteDbFile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.debugIfLoggable(TAG, TAG + ".onResume");

        // onActivityResult runs before onResume, so after the SD folder picker (request 1001) the
        // result or the picker prompt has already been handled there. The checks below are skipped
        // once and the marker is reset.
        if (1001 == pendingRequestCode) {
            pendingRequestCode = -1;
            return;
        }

        // Sharedに保持しているUriをもとに、対象ディレクトリに有効なUriが設定できているか検査
        final SettingsStore sharedData = getApp().getSettingsStore();
        // SDカードPath取得
        String sdPathStr = sharedData.getString("TrackOLYMPUSSdPath");
        // The stored SD URI is adopted only while its permission is still persisted. Otherwise
        // olympusSdUri keeps its previous value, null at first, which later makes copyTrackRecords
        // ask for the SD folder if content-URI images are found.
        if (!Utilities.isEmpty(sdPathStr)) {
            if (MediaStoreFile.hasPersistedUriPermission(getApplicationContext(), sdPathStr)) {
                olympusSdUri = Uri.parse(sdPathStr);
            }
        }
        // InnnerStoragePath取得
        String innerPathStr = sharedData.getString("TrackOLYMPUSInnerPath");
        // An empty stored inner path means no folder was granted yet, so the user is prompted to
        // pick one.
        if (Utilities.isEmpty(innerPathStr)) {
            showInnerPathDialog();
        } else {
            // A stored URI whose permission is no longer persisted is cleared before prompting, so
            // later resumes do not try it again.
            if (!MediaStoreFile.hasPersistedUriPermission(getApplicationContext(), innerPathStr)) {
                sharedData.putString("TrackOLYMPUSInnerPath", null);
                showInnerPathDialog();
            } else if (1000 == pendingRequestCode) {
                // The internal folder picker (request 1000) already prepared the DB in
                // onActivityResult, so it is not prepared again here.
                pendingRequestCode = -1;
            } else {
                // A granted folder is present, so the DB is copied and the import begins on each
                // resume that reaches this branch.
                olympusInnerUri = Uri.parse(innerPathStr);
                prepareDatabase();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1000 == requestCode) {
            // 外部ストレージ指定
            if ((data == null) || (resultCode != RESULT_OK)) {
                // キャンセルされた
                finish();
                return;
            }
            // Set before the path check so that the following onResume does not prepare the DB a
            // second time. If the pick is rejected, no path was stored, and onResume shows the
            // inner-folder dialog again anyway.
            pendingRequestCode = 1000;
            Uri uri = data.getData();
            String path = uri.getEncodedPath();
            AppLogger.debugIfLoggable(TAG, TAG + ".onActivityResult encodePath=" + path);
            // Accepts only a tree whose encoded path ends with the expected folder name and
            // contains "primary". A pick that fails this check stores nothing.
            if (path.endsWith("OLYMPUS") && path.contains("primary")) {
                try {
                    final SettingsStore sharedData = getApp().getSettingsStore();
                    sharedData.putString("TrackOLYMPUSInnerPath", uri.toString());
                    // Persisting the grant lets the stored URI pass hasPersistedUriPermission on
                    // later resumes. Any exception while storing, granting or preparing finishes
                    // the activity.
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    olympusInnerUri = uri;
                    prepareDatabase();
                } catch(Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        } else if (1001 == requestCode) {
            // SDカードPath指定
            if ((data == null) || (resultCode != RESULT_OK)) {
                // キャンセルされた
                finish();
                return;
            }
            pendingRequestCode = 1001;
            Uri uri = data.getData();
            String path = uri.getEncodedPath();
            AppLogger.debugIfLoggable(TAG, TAG + ".onActivityResult encodePath=" + path);
            // The SD pick must end with the same folder name but must not contain "primary". A
            // mismatching pick reopens the SD folder prompt.
            if (path.endsWith("OLYMPUS") && !path.contains("primary")) {
                try {
                    final SettingsStore sharedData = getApp().getSettingsStore();
                    sharedData.putString("TrackOLYMPUSSdPath", uri.toString());
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The import is not run again after the SD folder is stored. Only the result
                    // dialog is shown, using the counts from the import that already finished.
                    showResultDialog();
                } catch(Exception e) {
                    e.printStackTrace();
                    finish();
                }
            } else {
                showSdPathDialog();
            }
        }
    }

    /**
     * 移行元のDBをキャッシュにコピーして読み込む.
     */
    private void prepareDatabase() {
        // DBのコピーを行う
        DocumentFile innerSource = DocumentFile.fromTreeUri(getApplicationContext(), olympusInnerUri);
        // findAndCopyDb returns false only when GPSLog or ActivityLog is missing, after it has
        // already shown the no-DB dialog. A missing DB file still returns true and is caught by
        // the existence check in importFromCacheDb.
        if (findAndCopyDb(innerSource)) {
            // DBを読み込む
            importFromCacheDb();
        }
    }


    /**
     * キャッシュDBからActivityInfoのリスト取得.
     */
    private void importFromCacheDb() {
        AppLogger.debugIfLoggable(TAG, TAG + ".copyDB");
        // キャッシュ内のDBを検査
        File filesDir = getCacheDir();
        // Same cache file name that findAndCopyDb writes and deleteDbFile removes.
        File dbFile = new File(filesDir, "activity_log.db");
        if (!dbFile.exists()) {
            // ないので何もしない
            AppLogger.debugIfLoggable(TAG, TAG + ".copyDB DBなし");
            showNoDbDialog();
            return;
        }

        // キャッシュDBの取り込み
        trackDatabase = new ActivityDatabaseAdapter(getApplicationContext(),
                dbFile.getAbsolutePath());
        // A null result from open() is treated as failure to open the copied DB.
        if (trackDatabase.open() != null) {
            // All source records are read on the main thread before the dialog appears. The
            // background task captures this list.
            final ArrayList<ActivityInfo> list = trackDatabase.getAllActivities();

            AppLogger.debugIfLoggable(TAG, TAG + ".copyDB inList size=" + list.size());

            // ダイアログ表示
            showLoadDialog(list.size(), new ProgressDialogFragment.OnShowListener() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }

                @Override
                public void onShow2() {
                    // Each import gets a fresh single-thread executor. Calling shutdown right
                    // after execute still lets the submitted task run to the end, and then the
                    // thread ends.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            copyTrackRecords(list);
                            // The source DB stays open until copyTrackRecords returns, because
                            // checkImageInSd reads image rows through trackDatabase during the
                            // loop.
                            trackDatabase.close();
                        }
                    });
                    executor.shutdown();
                }
            });
        } else {
            // トラック用データベースの初期化に失敗
            AppLogger.debugIfLoggable(TAG, TAG + ".copyDB コピーしたDBのオープン失敗");
            showNoDbDialog();
        }
    }


    /**
     * 指定Fileを別のディレクトリにコピー.
     * @param dir 保存先ディレクトリ
     * @param saveFileName 保存先ファイル名
     * @param targetSource 取り込み元ファイル
     * @return コピーしたFileのPath.失敗時はnull.
     */
    private String copyFileToDir(File dir, String saveFileName,
                                 DocumentFile targetSource) {
        long read = 0;
        String newPath = null;

        AppLogger.debugIfLoggable(TAG, TAG + ".copyFile");
        File targetFile = new File(dir, saveFileName);
        // An existing file with the same name is replaced; the delete result is only logged.
        if (targetFile.exists()) {
            final boolean delResult =  targetFile.delete();
            AppLogger.debugIfLoggable(TAG, TAG + ".copyFile delete=" + delResult);
        }

        InputStream is = null;
        FileOutputStream fos = null;

        try {
            targetFile.createNewFile();

            is = getContentResolver().openInputStream(targetSource.getUri());
            fos = new FileOutputStream(targetFile);
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8192-byte chunks until read returns -1. The read total is used only for
            // the log line.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                read += len;
            }
            AppLogger.debugIfLoggable(TAG, TAG + ".copyFile read=" + read);
            fos.flush();
            // newPath is set only after the whole stream has been written and flushed. Any
            // exception before this point makes the method return null, which callers treat as a
            // failed copy.
            newPath = targetFile.getAbsolutePath();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newPath;
    }

    /**
     * GPSログファイルをコピーするためのメソッド. 引数に渡すファイルを配置したPath、文字列でGPSLogに登録されたフルパス
     * の最後のファイル名部分を渡す.
     *
     * @param sourceDir  GPSLogを配置するPath
     * @param fileName   コピー対象
     * @return 移動先のPath
     */
    private String copyLogFile(DocumentFile sourceDir, String fileName){
        String result = null;
        // The GPSLog folder is looked up only when the field is empty and is then cached.
        // findAndCopyDb normally sets it first.
        if (gpsLogDir == null) {
            gpsLogDir = sourceDir.findFile("GPSLog");
        }
        if (gpsLogDir == null) {
            showNoDbDialog();
            return result;
        }
        // fileName is only the last name component of the path recorded in the source DB. For
        // example, a recorded path ending in /GPSLog/a.log is looked up as "a.log" directly in the
        // granted GPSLog folder.
        DocumentFile target =  gpsLogDir.findFile(fileName);
        if (target != null && target.exists()) {
            // 指定ファイル有り
            AppLogger.debugIfLoggable(TAG, TAG + ".copyLogFile 指定ファイルがあったのでコピー");
            // The destination is files/GPSLog in app storage. The absolute path returned by
            // copyFileToDir replaces the record's path.
            File dirFile = new File(getFilesDir(), "/GPSLog");
            if (!dirFile.exists()) {
                // ディレクトリが存在しないなら作成
                AppLogger.debugIfLoggable(TAG, TAG + ".copyLogFile /GPSLogフォルダなし");
                dirFile.mkdirs();
            }

            result = copyFileToDir(dirFile, fileName, target);
        }
        return result;
    }

    /**
     * DBファイルをコピーする.
     * @param targetSource インナーストレージ/SDカード内のパス.
     */
    private boolean findAndCopyDb(DocumentFile targetSource) {
        boolean result = true;
        // GPSLogフォルダ検索
        AppLogger.debugIfLoggable(TAG, TAG + ".getDB GPSLogフォルダ検索");
        // Always re-reads GPSLog from the given tree, replacing any cached folder, because the
        // granted tree may have changed since the last run.
        gpsLogDir = targetSource.findFile("GPSLog");
        AppLogger.debugIfLoggable(TAG, TAG + ".getDB GPSLogフォルダ検索 mGpsLogDir=" + gpsLogDir);
        if (gpsLogDir == null) {
            showNoDbDialog();
            return false;
        }
        // ActivityLogフォルダ検索
        AppLogger.debugIfLoggable(TAG, TAG + ".getDB ActivityLogフォルダ検索");
        DocumentFile dbDir = gpsLogDir.findFile("ActivityLog");
        AppLogger.debugIfLoggable(TAG, TAG + ".getDB ActivityLogフォルダ検索 dbDir=" + dbDir);
        if (dbDir == null) {
            showNoDbDialog();
            return false;
        }
        // DBファイルを探す
        DocumentFile tDbFile = dbDir.findFile("activity_log.db");
        // A missing DB file is not reported here, and the method still returns true.
        // importFromCacheDb then finds no cached copy and shows the no-DB dialog.
        if ((tDbFile != null) && tDbFile.exists()) {
            copyFileToDir(getCacheDir(), "activity_log.db", tDbFile);
        }
        return result;
    }

    /**
     * キャッシュ内のDBファイルを削除する.
     */
    private void deleteDbFile() {
        AppLogger.debugIfLoggable(TAG, TAG + ".deleteDbFile");
        File cacheDir = getCacheDir();
        File dbFile = new File(cacheDir, "activity_log.db");
        if (dbFile.exists()) {
            final boolean delResult = dbFile.delete();
            AppLogger.debugIfLoggable(TAG, TAG + ".copyFile delete=" + delResult);
        }
        // The companion file with the -journal suffix next to the cached DB is removed as well, so
        // nothing from the copy stays in the cache.
        File journalFile = new File(cacheDir, "activity_log.db-journal");
        if (journalFile.exists()) {
            final boolean delResult = journalFile.delete();
            AppLogger.debugIfLoggable(TAG, TAG + ".copyFile delete=" + delResult);
        }
    }

    /**
     * トランザクション取り込み処理.
     * コピー対象ごとにループ。すでに存在するようならスキップ。
     *
     * @param actList 取り込み対象のレコードリスト
     */
    /*package*/ void copyTrackRecords(ArrayList<ActivityInfo> actList) {
        // DBオープン
        final ActivityDatabaseAdapter database = new ActivityDatabaseAdapter(
                getApplicationContext());
        if (database.open() == null) {
            // オープンに失敗
            AppLogger.debugIfLoggable(TAG, TAG + ".execCopy DBのオープン失敗");
            // copyTrackRecords runs on the background thread, so dialog work is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hideLoadDialog();
                    showNoDbDialog();
                }
            });
            return;
        }

        // The counters are reset on every run. showResultDialog reads them later to choose its
        // message.
        copiedCount = 0;
        skippedCount = 0;
        // col counts the processed records and drives the progress bar.
        int col = 0;
        for (ActivityInfo actInfo : actList) {
            // 追加用のトランザクション情報を元のDBから取得
            String inStartDate = actInfo.getStartDateLocalTime();
            String inEndDate = actInfo.getEndDateLocalTime();
            String inEndPath = actInfo.getEndFilePath();

            AppLogger.debugIfLoggable(TAG, TAG + ".execCopy inStart=" + inStartDate + " inEnd=" + inEndDate);

            // 取り込み先DBの必要項目をリストに保持
            ArrayList<MovieLabel> preList = database.getActivityListByDate(inStartDate);
            // actType stays -1 unless a record is inserted. In that case it falls back below to
            // the source record's type for the image check.
            int actType = -1;
            boolean isExist = false;
            for (MovieLabel preInfo : preList) {
                // 開始時刻/終了時刻/終了ファイルパスが一致するものがあるかを検出
                String startDate = preInfo.getStartDateTime();
                String endDate = preInfo.getTimestamp();
                String endFilePath = preInfo.getEndFilePath();

                AppLogger.debugIfLoggable(TAG, TAG + ".execCopy startDate=" + startDate + " endDate=" + endDate);
                // A record is a duplicate only when start time, end time and end file path all
                // match a target record returned for the same start date. For example, a record
                // with the same start and end times but a different end path is imported again.
                if (inStartDate.equals(startDate)
                        && inEndDate.equals(endDate)
                        && inEndPath.equals(endFilePath)) {
                    // 開始時刻/終了時刻/終了ファイルパスが一致するものがあるなら追加しない
                    AppLogger.debugIfLoggable(TAG, TAG + ".execCopy 既に存在する");
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                // 一致する要素がなければ追加
                AppLogger.debugIfLoggable(TAG, TAG + ".execCopy 存在しないので追加");
                // The tree is rebuilt from the inner URI for every record. copyLogFile still uses
                // the GPSLog folder cached in gpsLogDir when one is set.
                DocumentFile inSource = DocumentFile.fromTreeUri(getApplicationContext(), olympusInnerUri);
                String newGpsPath = null;
                String newSnsPath = null;
                // GPSログのコピー
                final String gpsLogFilePath = actInfo.getGpsLogFilePath();
                if (!Utilities.isEmpty(gpsLogFilePath)) {
                    final File tGpsFile = new File(gpsLogFilePath);
                     newGpsPath = copyLogFile(inSource, tGpsFile.getName());
                    // If the copy fails, the record keeps its original path.
                    if (!Utilities.isEmpty(newGpsPath)) {
                        // Path再設定
                        actInfo.setGpsLogFilePath(newGpsPath);
                        AppLogger.debugIfLoggable(TAG, TAG + ".execCopy 新しいGPSログのパス=" + newGpsPath);
                    }
                }

                // SNSログのコピー
                final String snsLogFilePath = actInfo.getSnsLogFilePath();
                if (!Utilities.isEmpty(snsLogFilePath)) {
                    final File tSnsFile = new File(snsLogFilePath);
                    newSnsPath = copyLogFile(inSource, tSnsFile.getName());
                    if (!Utilities.isEmpty(newSnsPath)) {
                        // Path再設定
                        actInfo.setSnsLogFilePath(newSnsPath);
                        AppLogger.debugIfLoggable(TAG, TAG + ".execCopy 新しいSNSログのパス=" + newSnsPath);
                    }
                }

                // The record is inserted when at least one log file was copied. For example, if
                // the GPS log was copied but the SNS log was not found, the record is still
                // imported with its SNS path unchanged.
                if (!(Utilities.isEmpty(newGpsPath)) || !(Utilities.isEmpty(newSnsPath))) {
                    // どちらかは空じゃないならコピー実行
                    actType = actInfo.getActivityType();
                    database.insertActivity(actInfo);
                    int newId = actInfo.getActivityType();
                    AppLogger.debugIfLoggable(TAG, TAG + ".execCopy id=" + newId);

                    // コピー分の詳細情報を更新
                    ActivityDetail actDetail = database.getActivityWithImages(newId);
                    actDetail.setEndDateString(null);
                    actDetail.clearImages();
                    database.updateLastSearchDate(actDetail);
                    database.updateActivityImageList(actDetail);
                    copiedCount++;
                } else {
                    // ログがどちらもコピーできなければスキップ
                    skippedCount++;
                }
            } else {
                // 存在するならスキップ
                skippedCount++;
            }

            // 画像の確認
            if (-1 == actType) {
                actType = actInfo.getActivityType();
            }
            // Runs for every record, whether it was copied or skipped. Once the flag is set, the
            // check does nothing.
            checkImageInSd(actType);


            // プログレスをすすめる
            final ProgressDialogFragment currentDialog = progressDialog;
            // The field is copied to a local first because hideLoadDialog on the main thread can
            // set it to null at any time.
            if (currentDialog != null) {
                // Progress is 1-based: after the first record the bar shows 1 out of the list
                // size.
                currentDialog.setProgress(col + 1);
            }
            col++;
        }
        database.close();
        // 統計
        final SettingsStore sharedData = getApp().getSettingsStore();
        // トラック混同ダイアログ
        sharedData.putBoolean("is.ActivityConfusionMessage", true);
        // 移行回数の取得と保存
        int cnt = Math.max(0, sharedData.getInt("num.ImportActivity"));
        // The import count stops at 3, and a negative stored value is treated as 0. For example, a
        // stored 2 becomes 3, and a stored 3 stays 3.
        if (3 > cnt) {
            // 最大3まで
            cnt++;
            sharedData.putInt("num.ImportActivity", cnt);
        }
        // タグ送信
        HashMap<String, Object> map = new HashMap<>();
        // The analytics event carries the count even when it was not incremented.
        map.put("Count", cnt);
        AnalyticsTracker.getInstance(getApplicationContext())
                .logEventWithParams(27, map);

        // Posted to the main looper with a 500 ms delay, after which the progress dialog is closed
        // and the final dialog is chosen.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // ダイアログ閉じる
                hideLoadDialog();

                // Order of checks: content-URI images with no granted SD folder lead to the SD
                // prompt first, and that prompt's result or cancel then shows the result dialog.
                // An empty source list shows the no-DB dialog. Any other case shows the result.
                if (hasContentUriImage && (olympusSdUri == null)) {
                    // SDカードのパス再設定フラグが立っていた場合
                    showSdPathDialog();
                } else if (actList.size() == 0) {
                    // 移行対象がなかった場合
                    showNoDbDialog();
                } else {
                    // 成功ダイアログ
                    showResultDialog();
                }
            }
        }, 500);
    }



    /**
     * 画像のパスがContentUriか否かを確認する.
     * @param tabActId トラックID
     */
    private void checkImageInSd(int tabActId) {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkImageInSD");
        final boolean isSdExist = MediaStoreFile.isSdCardMounted(getApplicationContext());
        // The scan is skipped when the flag is already set or no SD card is mounted. The flag is
        // only ever set to true in this class.
        if (!hasContentUriImage && isSdExist) {
            // Image rows come from the cached source DB (trackDatabase), not from the target DB.
            ArrayList<ActivityImage> imageModels = trackDatabase.getActivityImages(tabActId);
            AppLogger.debugIfLoggable(TAG, TAG + ".checkImageInSD imageModels=" + imageModels.size());
            for (ActivityImage imageModel : imageModels) {
                String path = imageModel.getFileName();
                AppLogger.debugIfLoggable(TAG, TAG + ".checkImageInSD path=" + path);
                if (path.startsWith("content://")) {
                    // 画像が参照しているパスがContentUriならフラグを立てて終了
                    this.hasContentUriImage = true;
                    return;
                }
            }
        }
    }

    /**
     * 完了ダイアログ.
     */
    private void showResultDialog() {
        if (isFinishing()) {
            // アプリケーション終了中
            return;
        }

        // Only one alert is held in alertDialog, so a showing one is dismissed before a new one is
        // created.
        if((alertDialog != null) && alertDialog.isShowing()){
            alertDialog.dismiss();
            alertDialog = null;
        }

        String message = getResources().getString(R.string.P_TRACK_IMPORT_OLYMPUS_SUCCESS);
        // Only copies gives the success text. Copies and skips gives the success text, a newline,
        // then the confusion text. Only skips gives the confusion text alone. Nothing copied and
        // nothing skipped gives the success text.
        if ((copiedCount > 0) && (skippedCount > 0)) {
            message = message + "\n"+ getResources().getString(R.string.P_TRACK_IMPORT_OLYMPUS_CONFUSION);
        } else if ((copiedCount == 0) && (skippedCount > 0)) {
            message = getResources().getString(R.string.P_TRACK_IMPORT_OLYMPUS_CONFUSION);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.GENERAL_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // showTransferToOiTrack is not declared in this class, so it comes from the
                // superclass. The activity finishes after it.
                showTransferToOiTrack();
                finish();
            }
        });
        builder.setNegativeButton(2131820820, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utilities.setDefaultDialogFontSize(alertDialog);
            }
        });
        // Clearing the field on dismiss keeps it from pointing at a closed dialog when the next
        // dialog checks isShowing.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertDialog = null;
            }
        });

        alertDialog.show();
    }

    /**
     * DBなしダイアログ.
     */
    private void showNoDbDialog() {
        if (isFinishing()) {
            // アプリケーション終了中
            return;
        }

        // Replaces any alert that is showing, the same way showResultDialog does.
        if((alertDialog != null) && alertDialog.isShowing()){
            alertDialog.dismiss();
            alertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(R.string.P_TRACK_IMPORT_OLYMPUS_NO_DB);
        builder.setCancelable(false);
        // This is the only button and the dialog cannot be cancelled, so the activity always ends
        // from here.
        builder.setNegativeButton(2131820820, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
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
                alertDialog = null;
            }
        });
        alertDialog.show();
    }

    /**
     * ローディングダイアログを閉じる.
     */
    private void hideLoadDialog() {
        AppLogger.debugIfLoggable(TAG, TAG + ".hideLoadDialog");
        // The field is cleared first, even when the fragment is not dismissed, so the background
        // loop stops updating progress.
        progressDialog = null;
        // The fragment is dismissed only while the activity is not finishing and the app is not in
        // the background. In other cases only the field is cleared.
        if (!isFinishing() && !getApp().isInBackground()) {
            try {
                Fragment dialog = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                if (dialog != null && dialog instanceof ProgressDialogFragment) {
                    ((ProgressDialogFragment) dialog).dismiss();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            AppLogger.debugIfLoggable(TAG, TAG + ".hideLoadDialog return");
        }
    }

    /**
     * トラック移行中のProgressDialog表示.
     *
     * @param max    プログレスバー最大値
     * @param listener 表示後に呼び出されるOnShowListener
     */
    private void showLoadDialog(int max, ProgressDialogFragment.OnShowListener listener) {
        if (isFinishing()) {
            // アプリケーション終了中
            return;
        }

        AppLogger.debugIfLoggable(TAG, TAG + ".showLoadDialog");
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // If a progress fragment is already under the tag, nothing new is shown and the caller's
        // listener is not called, so no import task is started.
        if (dialog == null || !(dialog instanceof ProgressDialogFragment)) {
            ProgressDialogFragment fragment = ProgressDialogFragment.createTyped(
                    1, null,
                    getResources().getString(R.string.P_TRACK_IMPORT_OLYMPUS_LOADING),
                    getResources().getString(R.string.GENERAL_TEXT_CANCEL),
                    false,
                    progressListener);
            final int showMax = max;
            final ProgressDialogFragment.OnShowListener outerListener = listener;

            // The wrapper sets the bar's maximum before forwarding to the caller's listener, so
            // the range is in place before copyTrackRecords begins setting progress.
            fragment.setOnShowListener(new ProgressDialogFragment.OnShowListener() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }

                @Override
                public void onShow2() {
                    // progressDialog is read only at show time, after it was assigned right after
                    // show() below.
                    progressDialog.setProgressMax(showMax);
                    if (outerListener != null) {
                        outerListener.onShow2();
                    }
                }
            });
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG);
            progressDialog = fragment;
        }
    }

    /**
     * Inner領域内のPath存在確認ダイアログ.
     */
    private void showInnerPathDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.GENERAL_TEXT_WARNING);
        builder.setMessage(R.string.T_ADD_TAB_CHECK_TRANSITION_INNER_FOLDER);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.GENARAL_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the system folder tree picker limited to local storage. The pick returns
                // to onActivityResult as request 1000.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, 1000);
            }
        });
        builder.setNegativeButton(R.string.GENERAL_TEXT_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling the inner-folder prompt ends the activity, since nothing can be
                // imported without that folder.
                finish();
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
     * SDカード内のPath存在確認ダイアログ.
     */
    private void showSdPathDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.T_TUTORIAL_ATTENTION);
        builder.setMessage(R.string.T_ADD_TAB_CHECK_TRANSITION_EXTERNAL_FOLDER);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.GENARAL_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The same picker is opened as request 1001, which onActivityResult handles as the
                // SD folder.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, 1001);
            }
        });
        builder.setNegativeButton(R.string.GENERAL_TEXT_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling the SD prompt still shows the result of the import that already ran.
                showResultDialog();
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
}
