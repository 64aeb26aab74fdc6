/*
 * Posted to the UI thread when the mode request could not be sent; aborts and reports a connection
 * error.
 */
package com.caldaro.oishare.settings.myset;

class ResetRunnable implements Runnable {
    final MysetSaveActivity activity;

    ResetRunnable(MysetSaveActivity activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.abortSave(true);
        this.activity.showConnectionError();
    }
}
