/*
 * Dialog button handler that sends the user to the system Wi-Fi settings after setting
 * openingSettings, pairingInProgress and Wi-Fi setting mode on the activity.
 */
package com.caldaro.oishare.remocon;

import android.content.DialogInterface;

import app.util.Utilities;

class PairingConfirmListener implements DialogInterface.OnClickListener
{
	final
	RemoconConnectActivity
			outer;

	PairingConfirmListener(RemoconConnectActivity activity)
	{
		outer = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		outer.openingSettings = true;
		// With pairingInProgress set, onPause keeps the connector and the next onResume runs
		// checkConnectWifi.
		outer.pairingInProgress = true;
		outer.getApp().setWifiSettingMode(true);
		Utilities.openWifiSettings(outer);
	}
}
