/*
 * Runs off the main thread: asks the default adapter to turn on, then polls every 100 ms. It stops
 * when the adapter reports enabled, posting RetryStartRunnable to repeat startScan, or when the
 * activity's resumed flag turns true.
 */
package com.caldaro.oishare.device;

import android.bluetooth.BluetoothAdapter;

class EnableAdapterTask implements Runnable
{
    final BluetoothSettingActivity activity;
    final boolean isDefaultBle;

    EnableAdapterTask(BluetoothSettingActivity activity, boolean isDefaultBle)
    {
        this.activity = activity;
        this.isDefaultBle = isDefaultBle;
    }

    public void run() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        do {
            if (adapter.isEnabled()) {
                // Bluetooth is on: retry
                activity.uiHandler.post(new RetryStartRunnable(this));
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
            }

        } while (!activity.resumed);
    }
}
