/*
 * Runs on a single-thread executor from ConnectButtonListener.onClick before the delayed recheck.
 * In this order, it disconnects and unregisters the Wi-Fi switcher, resets the default network,
 * and releases the camera config and session.
 */
package com.caldaro.oishare.settings.firmup;

import com.caldaro.oishare.OIShareApplication;

class CleanupTask implements Runnable {

	final ConnectButtonListener listener;

	CleanupTask(ConnectButtonListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		OIShareApplication app = listener.activity.getOiShareApplication();
    	app.getWifiSwitcher().disconnect();
    	app.getWifiSwitcher().unregister();
    	app.resetDefaultNetwork();
    	app.releaseCameraConfigAndSession();
	}
}
