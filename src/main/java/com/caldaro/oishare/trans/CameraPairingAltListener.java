/*
 * Click handler for the first pairing prompt: sets restartRequested so the next prompt joins
 * directly, marks a manual Wi-Fi join pending, enables manual mode, and opens system Wi-Fi
 * settings.
 */
package com.caldaro.oishare.trans;

import android.content.DialogInterface;

import app.util.Utilities;

class CameraPairingAltListener implements DialogInterface.OnClickListener {
    final BlePowOnActivity activity;

    CameraPairingAltListener(BlePowOnActivity activity) {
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
