/*
 * Runs a BLE scan through the adapter's LeScanCallback API and passes each found device with its
 * raw advertisement bytes to deliver. The name, address and type arguments are not used, and a
 * scan starts only when an adapter exists and none is running.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Scans with BluetoothAdapter.startLeScan (platforms before Android 5.0).
 */
public class LegacyGattConnector extends GattConnector {

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            deliver(device, scanRecord);
        }
    };

    private boolean scanning = false;

    public LegacyGattConnector() {
    }

    @Override
    @SuppressWarnings("deprecation")
    public void startScan(String name, String address, int type) {
        if (adapter == null || scanning) {
            return;
        }
        // startLeScan returns false when the scan cannot start, so scanning stays false and a
        // later call can try again.
        scanning = adapter.startLeScan(leScanCallback);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void stopScan() {
        if (adapter != null && scanning) {
            adapter.stopLeScan(leScanCallback);
        }
        scanning = false;
    }
}
