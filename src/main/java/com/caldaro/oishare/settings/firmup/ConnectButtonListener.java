/*
 * Starts the latest-firmware server check when the update button is clicked. There are three
 * paths. If the manual-connect preference is set, the camera access point is checked. If secure
 * Wi-Fi is available and not yet skipped, a choice dialog is shown. Otherwise the connection is
 * released on a background thread and confirmLatestFirm runs 2 s later. The helper listeners and
 * tasks reach the activity's package-private fields through the activity field.
 */
package com.caldaro.oishare.settings.firmup;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * アップデートボタンのクリックリスナー.
 */
class ConnectButtonListener implements View.OnClickListener {

	final FirmupCameraInfoActivity activity;

	ConnectButtonListener(FirmupCameraInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
    	// ネットワーク接続チェック
		OIShareApplication app = activity.getOiShareApplication();
        // The three runnables passed to checkEasyConnectCameraAP lead to the manual dialog, a
        // retry of the cleanup and recheck, or the retry dialog.
        if (app.getPreferences().getBoolean("is.wifiManualConnect")) {
        	String message = activity.getResources().getString(R.string.str_connect_check);
            activity.showListenerDialog(message, null);
            activity.checkEasyConnectCameraAP(
            		() -> showWifiManualDialog(),
            		() -> retryConnect(),
            		() -> showRetryWifiDialog()
            );
        } else if (activity.isSecureWifiAvailable() && !activity.skipWifiCheck) {
        	// This dialog is offered only while skipWifiCheck is false. Choosing manual connect
        	// sets that flag, so a later click goes straight to the direct check.
        	activity.showChoiceDialog(R.string.str_msg_wifi_secure, R.string.str_wifi_connect_secure,
        			new ButtonManualConnectListener(ConnectButtonListener.this));
        } else {
        	String message = activity.getResources().getString(R.string.str_connect_check);
            activity.showListenerDialog(message, null);

            // 接続状態を解除する処理を別スレッドで実行する
        	ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        	singleExecutor.execute(new CleanupTask(ConnectButtonListener.this));
        	// shutdown lets the queued cleanup finish and then ends the thread. onClick does not
        	// wait for it, and the 2 s delay below runs alongside.
        	singleExecutor.shutdown();

			// retryCount is zeroed so confirmLatestFirm gets its full retry budget. The recheck is
			// posted on the looper of the thread that is handling the click.
			activity.retryCount = 0;

			Handler handler = new Handler(Looper.myLooper());
			handler.postDelayed(new RecheckTask(ConnectButtonListener.this), 2000L);
        }
    }

    /**
     * This repeats the final branch of onClick, using CleanupTask2 and RecheckTask2, without
     * showing the progress dialog again.
     */
    private void retryConnect() {
    	final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    	singleExecutor.execute(new CleanupTask2(ConnectButtonListener.this));
    	singleExecutor.shutdown();

		activity.retryCount = 0;

		Handler handler = new Handler(Looper.myLooper());
		handler.postDelayed(new RecheckTask2(ConnectButtonListener.this), 2000L);

	}

	private void showWifiManualDialog() {
		activity.dismissMessageDialog();
		activity.showMessageDialog(activity.getResources().getString(R.string.str_msg_wifi_switch),
				new ButtonRetryYesListener(ConnectButtonListener.this));
	}

	private void showRetryWifiDialog() {
		activity.dismissMessageDialog();
		activity.showMessageDialog(activity.getResources().getString(R.string.str_msg_wifi_switch),
				new ButtonRetryNoListener(ConnectButtonListener.this));
	}
}
