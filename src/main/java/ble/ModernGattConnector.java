/*
 * Runs a BLE scan through BluetoothLeScanner in low-latency mode with no filters, and passes every
 * result, single or batched, to deliver as the device plus its raw advertisement bytes. startScan
 * gets the scanner from the adapter and keeps it so stopScan can stop the same callback. The name,
 * address and type arguments are not used.
 */
package ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

/**
 * Scans with BluetoothLeScanner (Android 5.0 and later).
 */
public class ModernGattConnector extends GattConnector {

    private BluetoothLeScanner scanner = null;
    private boolean scanning = false;

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handle(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handle(result);
            }
        }
    };

    public ModernGattConnector() {
    }

    private void handle(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // A result without a scan record delivers null bytes instead of failing.
        deliver(result.getDevice(), record != null ? record.getBytes() : null);
    }

    @Override
    public void startScan(String name, String address, int type) {
        if (adapter == null || scanning) {
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, so the scan is skipped and
        // scanning stays false.
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // A null filter list reports every advertising device.
        scanner.startScan(null, settings, leCallback);
        scanning = true;
    }

    @Override
    public void stopScan() {
        if (scanner != null && scanning) {
            scanner.stopScan(leCallback);
        }
        scanning = false;
    }
}
