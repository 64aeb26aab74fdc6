/*
 * Extends RemoconV23Activity and only adds debug logging around the inherited lifecycle. A single
 * onResume logs V22, V23 and then V24, because each level calls super first. onPause logs in the
 * reverse order, V24 first.
 */
package com.caldaro.oishare.remocon;

import android.os.Bundle;

import app.util.AppLogger;

public class RemoconV24Activity extends RemoconV23Activity {

    /**
     * Logging tag taken from this class's simple name.
     */
    private static final String TAG = RemoconV24Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV24Activity.onCreate");
    }

    @Override
    protected void onDestroy() {
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV24Activity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV24Activity.onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV24Activity.onResume");
    }
}
