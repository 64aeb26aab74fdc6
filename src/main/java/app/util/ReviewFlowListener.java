/*
 * Completion handler for a launched in-app review flow; whether or not the flow task succeeded, it
 * resets the owner's review state, then notifies the optional callback.
 */
package app.util;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReviewFlowListener implements OnCompleteListener {

    final StoreReviewManager owner;
    final StoreReviewManager.ReviewCompleteCallback completeCallback;

    ReviewFlowListener(StoreReviewManager _owner, StoreReviewManager.ReviewCompleteCallback _completeCallback) {
        owner = _owner;
        completeCallback = _completeCallback;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        AppLogger.info(StoreReviewManager.TAG, StoreReviewManager.TAG + ".lunchStoreReview requestReviewFlow2 Complete");

        // Runs before the callback, so the callback sees cleared counters.
        owner.onReviewComplete();

        // コールバック
        if (completeCallback != null) {
            completeCallback.onComplete();
        }

    }
}
