/*
 * Runs on the main thread through uiHandler and repeats startScan with the task's saved mode.
 */
package com.caldaro.oishare.device;

class RetryStartRunnable implements Runnable {
    private final EnableAdapterTask task;

    RetryStartRunnable(EnableAdapterTask task) {
        this.task = task;
    }

    public void run() {
        task.activity.startScan(task.isDefaultBle);
    }
}
