package com.caldaro.oishare.settings.myset;

/**
 * Passes the raw mode string, not kindNames, to the listener. Display names are looked up when
 * rows bind.
 */
class ListReadyRunnable implements Runnable {
    final MysetSaveActivity activity;
    final MysetSaveActivity.MysetListListener listener;

    ListReadyRunnable(MysetSaveActivity activity2, MysetSaveActivity.MysetListListener listener2) {
        this.activity = activity2;
        this.listener = listener2;
    }

    public void run() {
        this.listener.onMysetListReady(this.activity.mode);
    }
}
