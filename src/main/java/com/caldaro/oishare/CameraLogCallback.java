/*
 * Handles the endpoint lookup that follows a successful internet check for an application log:
 * with a non-empty URL it has the application upload the queued file and report to the task's
 * listener.
 */
package com.caldaro.oishare;

import app.util.AppLogger;
import app.util.CompleteListener;

import jp.co.sellerex.olytools.CameraLog;

class CameraLogCallback
        implements CameraLog.CameraLogListener2 {
    final InternetCheckCallback callback;


    CameraLogCallback(InternetCheckCallback checkCallback) {
        callback = checkCallback;
    }

    @Override
    public void onComplete(final String url, String x_api_key) {
        AppLogger.debugIfLoggable(OIShareApplication.TAG, OIShareApplication.TAG + ".checkCameraLog onComplete s=" + url + " s1=" + x_api_key);
        // A null or empty URL ends here and the task's listener is never called.
        if (url == null || url.isEmpty()) {
            return;
        }
        OIShareApplication application = callback.task.application;
        CompleteListener listener = callback.task.listener;
        application.sendCameraLogs(url, x_api_key, true, listener);
    }
}
