package app.ble.control;

import android.os.Build;

/**
 * Platform checks for the BLE code.
 */
public class BleSupport {

    /**
     * True before Android 5.0, where scanning uses BluetoothAdapter.startLeScan instead of
     * BluetoothLeScanner.
     */
    public static boolean isLegacyPlatform() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
