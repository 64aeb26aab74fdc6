/*
 * Extends RemoconV24Activity directly, not RemoconV25Activity, so V25's logging is not in its
 * chain. It only adds debug logging: after super in onCreate and onResume, and before it in
 * onDestroy and onPause.
 */
package com.caldaro.oishare.remocon;

import android.os.Bundle;

import app.util.AppLogger;

public class RemoconV26Activity extends RemoconV24Activity {

    /**
     * The tag is built from RemoconV25Activity's simple name, so this class's log lines carry that
     * tag although their messages name V26.
     */
    private static final String TAG = RemoconV25Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV26Activity.onCreate");
    }

    @Override
    protected void onDestroy() {
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV26Activity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV26Activity.onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV26Activity.onResume");
    }
}
