/*
 * Posted 2 s after CleanupTask2 by ConnectButtonListener.retryConnect. It resets the timeout to 30
 * s and starts confirmLatestFirm.
 */
package com.caldaro.oishare.settings.firmup;

   class RecheckTask2 implements Runnable {

	final ConnectButtonListener listener;

	RecheckTask2(ConnectButtonListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.activity.timeoutMillis = 30000;
      listener.activity.confirmLatestFirm();
	}
}
