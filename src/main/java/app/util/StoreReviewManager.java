/*
 * Decides when to offer an in-app store review and runs the review flow. Feature-use and app-start
 * events each raise a counter in AppSettings' appPrefs, and from a counter's second event on,
 * checkStoreReviewConditions may set the is.StoreReview flag. launchStoreReview acts only while
 * that flag is set. It requests review info asynchronously and launches the flow, and
 * ReviewFlowListener then calls onReviewComplete, which clears the flag and counters and records
 * the time. Each path through launchStoreReview ends by calling the optional callback.
 */
package app.util;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.caldaro.oishare.OIShareApplication;

import java.util.Calendar;
import java.util.EventListener;

public class StoreReviewManager {

    final static String TAG = "F";

    private OIShareApplication app = null;
    /**
     * Taken from the application; the counters, the flag and the timestamp are read and written
     * through its appPrefs getters and setters.
     */
    private AppSettings settings = null;

    // 完了通知インターフェース
    public interface ReviewCompleteCallback extends EventListener {
        /**
         * Called once per launchStoreReview call, whether or not a review was shown.
         */
        void onComplete();
    }

    public StoreReviewManager(OIShareApplication _app) {
        if (_app != null) {
            app = _app;
            settings = app.getPreferences();
        }
    }

    private int incrementCount(String key) {
        // カウントアップ
        int count = Math.max(0, settings.getInt(key));
        count++;

        settings.putInt(key, count);

        return count;
    }

    private void checkStoreReviewConditions() {
        String logPrefix = TAG + ".checkCount";
        AppLogger.debugIfLoggable(TAG, logPrefix);

        // 前回のレビューから4か月経ったか？
        long datetime = settings.getLong("StoreReviewDateTime");

        // The value is -1 when no review has completed yet, and 0 < datetime then skips the
        // waiting period.
        AppLogger.debugIfLoggable(TAG, logPrefix + " datetime=" + datetime);

        if (0 < datetime) {
            Calendar now = Calendar.getInstance();
            Calendar prev4Month = Calendar.getInstance();
            prev4Month.setTimeInMillis(datetime);
            // Calendar.add clamps the day to the target month's length, so a stamp on day 31 lands
            // on day 30 when the month four months later has 30 days.
            prev4Month.add(Calendar.MONTH, 4);

            // 前回から4か月経っていなければ終了
            if (prev4Month.after(now)) {
                AppLogger.debugIfLoggable(TAG, logPrefix + " 前回から4か月経っていない");
                return;
            }
        }

        // すでにレビューOKか？
        boolean reviewOk = settings.getBoolean("is.StoreReview");
        if (reviewOk) {
            AppLogger.debugIfLoggable(TAG, logPrefix + " 既にレビューOK状態");
            return;
        }

        // App starts are counted apart from the feature sum: 5 starts with a feature sum of 4 + 3
        // + 3 = 10 sets the flag, while 20 starts with a sum of 9 does not.
        int appCount = getCount("num.StoreReviewStartApp");
        int count = getCount("num.StoreReviewLocation") +
                getCount("num.StoreReviewImageEdit") +
                getCount("num.StoreReviewPhotoGuide") +
                getCount("num.StoreReviewImageTrans") +
                getCount("num.StoreReviewRemocon");

        AppLogger.debugIfLoggable(TAG, logPrefix + " appCount=" + appCount + " count=" + count);
        // This check only ever sets the flag; clearing it is left to onReviewComplete.
        if (5 <= appCount && 10 <= count) {
            // フラグをON
            settings.putBoolean("is.StoreReview", true);
            AppLogger.debugIfLoggable(TAG, logPrefix + " レビューOK状態");
        }
    }

    private int getCount(String key) {
        // Same clamp as incrementCount, so missing counters add 0.
        return Math.max(0, settings.getInt(key));
    }

    private void launchReviewFlow(ReviewManager manager, Activity activity, @Nullable ReviewCompleteCallback completeCallback,
                                  Task<ReviewInfo> request) {
        // Runs once the review-info request completes. On failure it skips the flow and calls the
        // callback directly, leaving is.StoreReview set so that a later launchStoreReview tries
        // again.
        if (request.isSuccessful()) {
            // We can get the ReviewInfo object
            AppLogger.info(TAG, TAG + ".lunchStoreReview requestReviewFlow1 Success");

            // 成功した場合
            ReviewInfo reviewInfo = request.getResult();
            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
            // The listener, not this method, calls the callback, so it fires only after the flow
            // task completes.
            flow.addOnCompleteListener(new ReviewFlowListener(this, completeCallback));
        } else {
            AppLogger.info(TAG, TAG + ".lunchStoreReview Error");
            // エラーの場合
            if (completeCallback != null) {
                completeCallback.onComplete();
            }
        }
    }
    /**
     * ストアレビュー完了処理
     */
    final void onReviewComplete() {
        // Package-private so that ReviewFlowListener can call it; counters are set to 0 rather
        // than removed, and the new stamp restarts the four-month wait.
        AppLogger.debugIfLoggable(TAG, TAG + ".reviewComplete");

        // フラグOFF
        settings.putBoolean("is.StoreReview", false);
        // カウントクリア
        settings.putInt("num.StoreReviewStartApp", 0);
        settings.putInt("num.StoreReviewLocation", 0);
        settings.putInt("num.StoreReviewImageEdit", 0);
        settings.putInt("num.StoreReviewPhotoGuide", 0);
        settings.putInt("num.StoreReviewImageTrans", 0);
        settings.putInt("num.StoreReviewRemocon", 0);

        // 現在時刻を日付保存
        Calendar now = Calendar.getInstance();
        settings.putLong("StoreReviewDateTime", now.getTimeInMillis());
    }

    /**
     * 画像編集回数カウントアップ
     */
    public void addImageEditCount() {
        int count = incrementCount("num.StoreReviewImageEdit");
        AppLogger.debugIfLoggable(TAG, TAG + ".addImageEdit count=" + count);

        // The first image edit after a reset is only counted; as in the other add methods, the
        // check runs from the second event on.
        if (1 < count) {
            checkStoreReviewConditions();
        }
    }

    /**
     * 画像転送回数カウントアップ
     */
    public void addImageTransCount() {
        // カウントアップ
        int count = incrementCount("num.StoreReviewImageTrans");
        AppLogger.debugIfLoggable(TAG, TAG + ".addImageTrans count=" + count);

        // 2回目以降のイベントで実施する
        if (1 < count) {
            checkStoreReviewConditions();
        }
    }

    /**
     * 位置情報カウントアップ
     */
    public void addLocationCount() {
        // カウントアップ
        int count = incrementCount("num.StoreReviewLocation");
        AppLogger.debugIfLoggable(TAG, TAG + ".addLocation count=" + count);

        // 2回目以降のイベントで実施する
        if (1 < count) {
            checkStoreReviewConditions();
        }
    }

    /**
     * 撮影ガイド回数カウントアップ
     */
    public void addPhotoGuideCount() {
        // カウントアップ
        int count = incrementCount("num.StoreReviewPhotoGuide");
        AppLogger.debugIfLoggable(TAG, TAG + ".addPhotoGuide count=" + count);

        // 2回目以降のイベントで実施する
        if (1 < count) {
            checkStoreReviewConditions();
        }
    }

    /**
     * リモコン回数カウントアップ
     */
    public void addRemoconCount() {
        // カウントアップ
        int count = incrementCount("num.StoreReviewRemocon");
        AppLogger.debugIfLoggable(TAG, TAG + ".addRemoconCount count=" + count);

        // 2回目以降のイベントで実施する
        if (1 < count) {
            checkStoreReviewConditions();
        }
    }

    /**
     * アプリ起動回数カウントアップ
     */
    public void addStartAppCount() {
        // App starts alone cannot set the flag, since the feature sum must also reach 10.
        int count = incrementCount("num.StoreReviewStartApp");
        AppLogger.debugIfLoggable(TAG, TAG + ".addStartAppCount count=" + count);

        // 2回目以降のイベントで実施する
        if (1 < count) {
            checkStoreReviewConditions();
        }
    }

    /**
     * ストア起動
     */
    public void launchStoreReview(@NonNull final Activity activity, @Nullable final ReviewCompleteCallback completeCallback) {
        // レビューOK判断
        boolean reviewOk = settings.getBoolean("is.StoreReview");
        AppLogger.debugIfLoggable(TAG, TAG + ".lunchStoreReview reviewOk=" + reviewOk);
        // The flag is left set here; only the flow's completion, through ReviewFlowListener,
        // clears it.
        if (true == reviewOk) {
            // Uses the application as the context for the review manager.
            ReviewManager manager = ReviewManagerFactory.create(app);
            // インアプレビュー
            // The request completes asynchronously, so the callback runs after launchStoreReview
            // has returned.
            manager.requestReviewFlow().addOnCompleteListener(request -> {
                launchReviewFlow(manager, activity, completeCallback, request);
            });
        } else {
            // コールバック
            if (completeCallback != null) {
                completeCallback.onComplete();
            }
        }
    }
}
