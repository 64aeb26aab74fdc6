/*
 * Handles the retry button of the network error dialog shown by
 * FirmupCameraInfoActivity.showNetworkErrorDialog. It mirrors ConnectButtonListener with three
 * differences. The secure-Wi-Fi choice is offered whatever skipWifiCheck holds. There is no
 * background cleanup. The server check starts at once instead of after 2 s. Its dialogs use
 * ManualConnectListener, RetryYesListener and RetryNoListener, which set the activity flags that
 * onResume reads when the user returns from Wi-Fi settings.
 */
package com.caldaro.oishare.settings.firmup;

import android.content.DialogInterface;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

/** ネットワークエラーダイアログの再試行ボタンのリスナー. */
class ConnectDialogListener implements DialogInterface.OnClickListener {

   	final FirmupCameraInfoActivity activity;

   	ConnectDialogListener(FirmupCameraInfoActivity activity) {
   		this.activity = activity;
   	}

   	/**
   	 * Resets retryCount so confirmLatestFirm gets its full retry budget again. The manual-connect
   	 * preference checks the camera access point, secure Wi-Fi offers the choice dialog, and
   	 * otherwise the server is checked directly with a 30 s timeout.
   	 */
   	@Override
   	public void onClick(DialogInterface dialog, int which) {
       	// ネットワーク接続チェック
       	activity.retryCount = 0;
   		OIShareApplication app = activity.getOiShareApplication();
           if (app.getPreferences().getBoolean("is.wifiManualConnect")) {
           	String message = activity.getResources().getString(R.string.str_connect_check);
	            activity.showListenerDialog(message, null);

           	activity.checkEasyConnectCameraAP(
           			() -> showWifiManualDialog(),
           			() -> retryConnect(),
           			() -> showRetryWifiDialog()
           	);
           } else if (activity.isSecureWifiAvailable()) {
           	activity.showChoiceDialog(R.string.str_msg_wifi_secure, R.string.str_wifi_connect_secure,
           			new ManualConnectListener(ConnectDialogListener.this));
           } else {
           	String message = activity.getResources().getString(R.string.str_connect_check);
	            activity.showListenerDialog(message, null);

				// The request goes out immediately with a 30 s timeout. Its failures count from
				// the retryCount that was zeroed above.
				activity.timeoutMillis = 30000;
				activity.confirmLatestFirm();
           }
       }

       private void retryConnect() {
			// This is the retry runnable for the camera access point check. It restarts the server
			// request directly, without the cleanup that ConnectButtonListener performs.
			activity.timeoutMillis = 30000;
			activity.confirmLatestFirm();
		}

		private void showWifiManualDialog() {
			activity.dismissMessageDialog();
			activity.showMessageDialog(activity.getResources().getString(R.string.str_msg_wifi_switch),
					new RetryYesListener(ConnectDialogListener.this));
		}

		private void showRetryWifiDialog() {
			activity.dismissMessageDialog();
			activity.showMessageDialog(activity.getResources().getString(R.string.str_msg_wifi_switch),
					new RetryNoListener(ConnectDialogListener.this));
		}
    }
