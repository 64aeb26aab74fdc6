package com.caldaro.oishare;

import android.app.Activity;

import app.util.StoreReviewManager;

/**
 * The name Home uses for StoreReviewManager: check asks for the store review when it is due (and calls back at once
 * when it is not), and a visit to the learning and support pages counts as a photo-guide use.
 */
public class InfoDialog extends StoreReviewManager {

    /** Called once the review flow has ended, or at once when no review is due. */
    public interface Callback extends ReviewCompleteCallback {
    }

    public InfoDialog(OIShareApplication app) {
        super(app);
    }

    public void check(Activity activity, Callback callback) {
        launchStoreReview(activity, callback);
    }

    public void clearNotice() {
        addPhotoGuideCount();
    }
}
