/*
 * Runs on a worker thread after a failed check. While fewer than 10 retries have been made, it
 * sleeps one second, counts the retry, and posts a new check to the activity's handler. Once 10
 * retries have been made, it posts the store opening instead.
 */
package com.caldaro.oishare;

import app.util.AppLogger;

class GooglePlayRetryRunnable implements Runnable {
final GooglePlayUrlListener listener;
GooglePlayRetryRunnable(GooglePlayUrlListener listener) {
        this.listener = listener;
        }

@Override
public void run() {
        if (listener.activity.retryCount < 10) {
        try {
        Thread.sleep(1000);
        } catch (Exception e) {
        AppLogger.errorWithCause(BaseActivity.TAG, "スリープでエラーが起こりました。", e);
        }

        listener.activity.retryCount++;
        listener.activity.handler.post(new GooglePlayRecheckRunnable(this));
        } else {
        listener.activity.handler.post(new OpenGooglePlayRunnable(this));
        }
        }
        }
