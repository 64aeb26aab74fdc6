package com.caldaro.oishare;

import app.util.AppLogger;
import app.util.CompleteListener;

import jp.co.sellerex.olytools.CameraLog;

import java.net.HttpURLConnection;

/**
 * On HTTP_OK, replaces the shared queue with just this file, and only if it passes isValidLogFile.
 * This drops any files queued by scheduleCameraLogSend. Any other status is reported as -2.
 */
class InternetCheckCallback
        implements CompleteListener {

    final CheckAndSendTask task;

    InternetCheckCallback(CheckAndSendTask checkAndSendTask) {
        task = checkAndSendTask;
    }

    @Override
    public void onComplete( final int statusCode,  byte[] result ) {
        if (HttpURLConnection.HTTP_OK == statusCode) {
            AppLogger.debugIfLoggable(OIShareApplication.TAG, OIShareApplication.TAG + ".sendApplicationLog checkInternet OK");
            task.application.camLogList.clear();
            if (task.application.isValidLogFile(task.filePath)) {
                task.application.camLogList.add(task.filePath);
            }
            CameraLog cameraLog = new CameraLog(task.application.getApplicationContext(), "product");
            cameraLog.getData(2, new CameraLogCallback(this));
            return;
        }
        AppLogger.debugIfLoggable(OIShareApplication.TAG, OIShareApplication.TAG + ".sendApplicationLog checkInternet NG");
        task.listener.onComplete(-2, null);
    }
}
