/*
 * Posted 2 s after CleanupTask by ConnectButtonListener.onClick. It resets the timeout to 30 s and
 * starts confirmLatestFirm.
 */
package com.caldaro.oishare.settings.firmup;

   class RecheckTask implements Runnable {

	final ConnectButtonListener listener;

	RecheckTask(ConnectButtonListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.activity.timeoutMillis = 30000;
      listener.activity.confirmLatestFirm();
	}
}
