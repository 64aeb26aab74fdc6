/*
 * Handles a button on the Wi-Fi switch message shown by
 * ConnectDialogListener.showWifiManualDialog. It sets pendingTransition and skipWifiCheck, calls
 * setCameraSendFlag(true), and opens the Wi-Fi settings through Utilities.showWifiSettings, so
 * that onResume runs the delayed check.
 */
package com.caldaro.oishare.settings.firmup;

import android.content.DialogInterface;

import app.util.Utilities;

/** Wi-Fi設定画面を開くリスナー */
class RetryYesListener implements DialogInterface.OnClickListener {

   	final ConnectDialogListener listener;

   	RetryYesListener(ConnectDialogListener listener) {
   		this.listener = listener;
   	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.activity.pendingTransition = true;
		listener.activity.skipWifiCheck = true;
		listener.activity.getOiShareApplication().setCameraSendFlag(true);	// カメラ送信OFFを解除
		Utilities.showWifiSettings(listener.activity);
	}
   }
