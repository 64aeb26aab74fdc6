package app.ble.control;

import android.bluetooth.BluetoothGatt;

/**
 * One GATT connection used for a single purpose (notifications or writes).
 */
public class GattChannel {

    private BluetoothGatt gatt;

    public GattChannel(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** Disconnects and closes the connection; later calls do nothing. */
    public void close() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }
}
