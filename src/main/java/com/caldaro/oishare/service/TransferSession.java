package com.caldaro.oishare.service;

import java.io.File;

/**
 * The Home screen's view of the background service session (implemented by
 * {@link DeviceLogServiceConnector}): location logging (process 2) and auto transfer (process 1).
 * The names the Home screen uses map onto the connector's methods.
 */
public interface TransferSession {

    boolean isRunningLocation();

    void startBleService(int process);

    int stopBleService(int process);

    File getLocationDataFile();

    File getBleLocationLogFile();

    void releaseBleLocation();

    void bindService();

    void unbindIfRunning();

    int getBleServiceStatus();

    /** True while the location log is being recorded. */
    default boolean isLogging() {
        return isRunningLocation();
    }

    /** 1 while an auto transfer runs in the service, else 0. */
    default int getSessionCount() {
        return -2 != getBleServiceStatus() ? 1 : 0;
    }

    default void startLog(int process) {
        startBleService(process);
    }

    /** Stops the process; the location log's result, or -1. */
    default int stopLog(int process) {
        return stopBleService(process);
    }

    default File getLogFile() {
        return getLocationDataFile();
    }

    default File getDebugLogFile() {
        return getBleLocationLogFile();
    }

    /** Drops the location task and its log without keeping it. */
    default void discardLog() {
        releaseBleLocation();
    }

    default void register() {
        bindService();
    }

    default void unregister() {
        unbindIfRunning();
    }
}
