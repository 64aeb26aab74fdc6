package ble.lib.scan.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

/**
 * Reports whether BLE scanning can run: Bluetooth LE present, the adapter on, location on.
 */
public class BleScanner {

    public static final int STATE_OK = 0;
    public static final int STATE_NO_FEATURE = 129;
    public static final int STATE_BLUETOOTH_OFF = 130;
    public static final int STATE_LOCATION_OFF = 131;

    private Context context;

    public BleScanner(Context context) {
        this.context = context;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @param target the context to check with; null uses the one given to the constructor.
     * @return 0 when scanning can run, 129 without Bluetooth LE, 130 with the adapter off, 131 with
     *         location off.
     */
    public int checkState(Context target) {
        Context c = (target != null) ? target : context;
        if (c == null) {
            return STATE_NO_FEATURE;
        }
        if (!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return STATE_NO_FEATURE;
        }
        BluetoothManager manager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        if (adapter == null) {
            return STATE_NO_FEATURE;
        }
        if (!adapter.isEnabled()) {
            return STATE_BLUETOOTH_OFF;
        }
        if (!isLocationEnabled(c)) {
            return STATE_LOCATION_OFF;
        }
        return STATE_OK;
    }

    public void release() {
        context = null;
    }
}
