/*
 * Posted to the UI thread once names are loaded; it passes the activity's mode string, read when
 * it runs rather than when posted, to the listener.
 */
package com.caldaro.oishare.settings.myset;

class ListReadyRunnable implements Runnable {
    final MysetSaveActivity activity;
    final MysetSaveActivity.MysetListListener listener;

    ListReadyRunnable(MysetSaveActivity activity, MysetSaveActivity.MysetListListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void run() {
        this.listener.onMysetListReady(this.activity.mode);
    }
}
