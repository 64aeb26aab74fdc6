/*
 * Dialog button handler that behaves exactly like PairingConfirmListener: it sets openingSettings,
 * pairingInProgress and Wi-Fi setting mode, then opens the system Wi-Fi settings.
 */
package com.caldaro.oishare.remocon;

import android.content.DialogInterface;

import app.util.Utilities;

class PairingRetryListener implements DialogInterface.OnClickListener
{
	final
	RemoconConnectActivity
			outer;

	PairingRetryListener(RemoconConnectActivity activity)
	{
		outer = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		outer.openingSettings = true;
		// Makes onPause skip teardown and sends the next onResume to checkConnectWifi.
		outer.pairingInProgress = true;
		outer.getApp().setWifiSettingMode(true);
		Utilities.openWifiSettings(outer);
	}
}
