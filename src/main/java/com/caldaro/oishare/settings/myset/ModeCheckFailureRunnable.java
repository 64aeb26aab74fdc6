/*
 * Posted to the UI thread after a failed mode check; it aborts save work, hiding dialogs, then
 * shows a connection error.
 */
package com.caldaro.oishare.settings.myset;

class ModeCheckFailureRunnable implements Runnable {
    final ModeCheckHandler handler;

    ModeCheckFailureRunnable(ModeCheckHandler modeCheckHandler) {
        this.handler = modeCheckHandler;
    }

    public void run() {
        this.handler.activity.abortSave(true);
        this.handler.activity.showConnectionError();
    }
}
