/*
 * Extends RemoconV21Activity and only adds debug logging. The log follows super in onCreate and
 * onResume and comes before it in onDestroy and onPause, so its trace lines appear after setup and
 * before teardown.
 */
package com.caldaro.oishare.remocon;

import android.os.Bundle;

import app.util.AppLogger;

public class RemoconV22Activity extends RemoconV21Activity {
	/**
	 * Logging tag taken from this class's simple name.
	 */
	private static final String TAG = RemoconV22Activity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV22Activity.onCreate");
	}

	@Override
	protected void onDestroy() {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV22Activity.onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV22Activity.onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconV22Activity.onResume");
	}

}
