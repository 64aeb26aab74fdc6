/*
 * Click handler for the second pairing prompt, with the same steps: sets restartRequested and
 * manaulWifiPending on the activity, enables manual Wi-Fi mode, and opens system Wi-Fi settings.
 */
package com.caldaro.oishare.trans;

import android.content.DialogInterface;

import app.util.Utilities;

class CameraPairingListener implements DialogInterface.OnClickListener {
    final BlePowOnActivity activity;

    CameraPairingListener(BlePowOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.restartRequested = true;
        this.activity.manaulWifiPending = true;
        this.activity.getOiShareApplication().setWifiManualMode(true);
        Utilities.showWifiSettings(this.activity);
    }
}
