/*
 * Receives the result of the reachability request made by checkGooglePlayUrl. A response with any
 * status code opens the target URL and hides the splash; an error hands over to the retry chain.
 */
package com.caldaro.oishare;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import app.util.AppLogger;

import java.util.Map;

class GooglePlayUrlListener implements HttpClient.ResponseCallback {
final BaseActivity activity;
final String url;
final LinearLayout layout;
GooglePlayUrlListener(BaseActivity activity, String url, LinearLayout layout) {
        this.activity = activity;
        this.url = url;
        this.layout = layout;
        }

@Override
public String onReading(long total, long read) {
        if (AppLogger.isDebugLoggable()) {
        AppLogger.debug(BaseActivity.TAG,
        "BaseFragmentActivity.checkGooglePlayUrl#HttpClientListener.onReading");
        }

        return null;
        }

@Override
public void onError(int statusCode, Throwable e, int vendorCode) {
        if (AppLogger.isDebugLoggable()) {
        AppLogger.debug(BaseActivity.TAG,
        "BaseFragmentActivity.checkGooglePlayUrl#HttpClientListener.onError "
        + "statusCode: " + statusCode
        + " venderCode: " + vendorCode);
        }

        AppLogger.info(BaseActivity.TAG, "URLにアクセスできるかのチェックでエラーが起こりました。 statusCode: " + statusCode
        + " retryCount: " + activity.retryCount);

        // The retry runs on a new thread because it sleeps for one second before the next try.
        new Thread(new GooglePlayRetryRunnable(this)).start();
        }

@Override
public void onReceive(int statusCode, Map map, byte[] b) {
        if (AppLogger.isDebugLoggable()) {
        AppLogger.debug(BaseActivity.TAG,
        "BaseFragmentActivity.checkGooglePlayUrl#HttpClientListener.onReceive "
        + "statusCode: " + statusCode);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK with MULTIPLE_TASK opens the target in its own task, apart from this app's
        // screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        activity.startActivity(intent);

        if (layout != null) {
        layout.setVisibility(View.INVISIBLE);
        }
        // Cleared together with hiding the layout; the layout may be null on screens without a
        // splash, and the flag is cleared either way.
        activity.splashShown = false;
        }
        }
