/*
 * Handles the manual-connect button of the secure Wi-Fi choice dialog shown by
 * ConnectDialogListener. It sets pendingTransition and skipWifiCheck, calls
 * setCameraSendFlag(true), then opens the Wi-Fi settings.
 */
package com.caldaro.oishare.settings.firmup;

import android.content.DialogInterface;

/** 手動接続リスナークラス. */
 class ManualConnectListener implements DialogInterface.OnClickListener {

	final ConnectDialogListener listener;

	ManualConnectListener(ConnectDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.activity.pendingTransition = true;
		listener.activity.skipWifiCheck = true;
		listener.activity.getOiShareApplication().setCameraSendFlag(true);	// カメラ送信OFFを解除
		listener.activity.openWifiSettings();
	}
 }
