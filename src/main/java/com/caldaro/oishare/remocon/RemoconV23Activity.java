/*
 * Extends RemoconV22Activity and only adds debug logging around the inherited lifecycle. Because
 * onCreate calls super first, one creation logs the V22 line before the V23 line. onPause and
 * onDestroy log the V23 line first, then the parent's.
 */
package com.caldaro.oishare.remocon;

import android.os.Bundle;

import app.util.AppLogger;

public class RemoconV23Activity extends RemoconV22Activity {

    /**
     * Logging tag taken from this class's simple name.
     */
    private static final String TAG = RemoconV23Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV23Activity.onCreate");
    }

    @Override
    protected void onDestroy() {
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV23Activity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV23Activity.onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV23Activity.onResume");
    }

}
