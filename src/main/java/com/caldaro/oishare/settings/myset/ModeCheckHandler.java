/*
 * Receives the mode-list check result. Under the shared lock it records failure in the activity's
 * cancelled flag, posts the error runnable to the UI thread on failure, then notifies the waiting
 * worker thread.
 */
package com.caldaro.oishare.settings.myset;

import app.util.AppLogger;

class ModeCheckHandler implements MysetSaveActivity.ModeCheckListener {
    final MysetSaveActivity activity;
    final Object lock;

    ModeCheckHandler(MysetSaveActivity activity, Object lock) {
        this.activity = activity;
        this.lock = lock;
    }

    public void onModeChecked(boolean isSuccess) {
        AppLogger.debugIfLoggable(MysetSaveActivity.TAG, "getType.onReceive Complete");
        synchronized (this.lock) {
            this.activity.cancelled = !isSuccess;
            if (!isSuccess) {
                this.activity.runOnUiThread(new ModeCheckFailureRunnable(this));
            }
            this.lock.notify();
        }
    }
}
