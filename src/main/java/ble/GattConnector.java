package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Scans for BLE advertisements and hands each one (device and raw scan record) to the callback.
 * LegacyGattConnector and ModernGattConnector do the scanning with the old and the new platform
 * API.
 */
public abstract class GattConnector {

    public interface ScanCallback {
        void onScanResult(BluetoothDevice device, byte[] scanRecord);
    }

    protected Context context = null;
    protected BluetoothAdapter adapter = null;
    protected ScanCallback callback = null;

    public void init(Context context, ScanCallback callback) {
        this.context = context;
        this.callback = callback;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            adapter = manager.getAdapter();
        }
    }

    /**
     * Starts scanning. The name, address and type filters are applied by the receiver of the
     * results; they are passed for implementations that filter earlier.
     */
    public abstract void startScan(String name, String address, int type);

    public abstract void stopScan();

    public void release() {
        stopScan();
        callback = null;
        adapter = null;
    }

    protected void deliver(BluetoothDevice device, byte[] scanRecord) {
        ScanCallback cb = callback;
        if (cb != null && device != null) {
            cb.onScanResult(device, scanRecord);
        }
    }
}
