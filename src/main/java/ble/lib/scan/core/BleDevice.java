package ble.lib.scan.core;

import app.ble.control.DeviceInfo;

/**
 * A scanned camera as detect listeners receive it.
 */
public class BleDevice extends DeviceInfo {

    public BleDevice() {
    }

    public BleDevice(DeviceInfo info) {
        copyFrom(info);
        setName(info.getName());
        setAddress(info.getAddress());
        setEncrypted(info.isEncrypted());
        setBonded(info.isBonded());
        setPaired(info.isPaired());
        setReady(info.isReady());
        setLost(info.isLost());
    }

    /** True when the camera advertises that its link is lost. */
    public boolean isDisconnected() {
        return isLost();
    }
}
