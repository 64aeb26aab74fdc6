/*
 * One-shot timer that ends a Wi-Fi connect attempt started by retryConnectWifi: when it fires it
 * drops the activity's timer reference, tears down the connector and shows the connect-failed
 * error dialog.
 */
package com.caldaro.oishare.remocon;

import com.caldaro.oishare.R;

import app.util.AppLogger;
import app.util.PeriodicTimer;

class BleConnectTimeout extends PeriodicTimer
{
	final
	RemoconConnectActivity
			outer;

	BleConnectTimeout(RemoconConnectActivity activity)
	{
		outer = activity;
	}

	@Override
	protected void onFire()
	{
		AppLogger.debugIfLoggable(RemoconConnectActivity.LOG_TAG, RemoconConnectActivity.LOG_TAG + ".initBle connet timeout");

		// タイマの破棄＋コネクションの破棄
		outer.bleTimeout = null;
		outer.cleanupConnections();
		outer.showErrorDialog(outer.getResources().getString(R.string.Msg_ConnectFailed));
	}

}
