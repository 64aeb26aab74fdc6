package com.caldaro.oishare.settings.myset;

/**
 * UI-thread reset used when the camera lacks the mode-list CGI.
 */
class ResetRunnable implements Runnable {
    final MysetSaveActivity activity;

    ResetRunnable(MysetSaveActivity activity2) {
        this.activity = activity2;
    }

    public void run() {
        this.activity.abortSave(true);
        this.activity.showConnectionError();
    }
}
