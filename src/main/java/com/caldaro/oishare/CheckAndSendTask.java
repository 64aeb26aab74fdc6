/*
 * Carries the application, the log path and the caller's listener onto a worker thread; run only
 * starts the internet check, and that check's callback chain reads these fields.
 */
package com.caldaro.oishare;

import app.util.CompleteListener;

class CheckAndSendTask implements Runnable{

    final OIShareApplication application;
    final CompleteListener listener;
    final String filePath;

    CheckAndSendTask(OIShareApplication oiShareApplication, String filePath, CompleteListener completeListener) {
        application = oiShareApplication;
        this.filePath = filePath;
        listener = completeListener;
    }

    @Override
    public void run() {
        application.checkInternet(new InternetCheckCallback(this));
    }
}
