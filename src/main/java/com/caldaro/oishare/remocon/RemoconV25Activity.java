/*
 * Extends RemoconV24Activity and only adds debug logging. Each onCreate and onResume runs the
 * whole parent chain before logging, so the V25 line is last. In onPause and onDestroy the V25
 * line is first, before the parents' lines.
 */
package com.caldaro.oishare.remocon;

import android.os.Bundle;

import app.util.AppLogger;

public class RemoconV25Activity extends RemoconV24Activity {

    /**
     * Logging tag taken from this class's simple name.
     */
    private static final String TAG = RemoconV25Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV25Activity.onCreate");
    }

    @Override
    protected void onDestroy() {
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV25Activity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV25Activity.onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV25Activity.onResume");
    }
}
