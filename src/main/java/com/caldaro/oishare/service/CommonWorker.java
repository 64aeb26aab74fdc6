package com.caldaro.oishare.service;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.AppLogger;

public class CommonWorker extends Worker {

    private static final String TAG = CommonWorker.class.getSimpleName();

    public CommonWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
        AppLogger.debugIfLoggable(TAG, TAG + ".CommonWorker");
    }

    /**
     * Does no work besides logging. It returns Result.success() on every run, so each run ends at once.
     */
    @Override
    public Result doWork() {
        AppLogger.debugIfLoggable(TAG, TAG + ".doWork");

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
