/*
 * Runs 800 ms after the dialog click; only an unconfirmed choice resumes, by clearing
 * dialogShowing, showing the action bar and calling doShare.
 */
package com.caldaro.oishare.trans;

class DelayedClickTask implements Runnable {
	final DelayedClickListener listener;
	DelayedClickTask(DelayedClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (!listener.confirmed) {
			listener.activity.dialogShowing = false;
			// 処理の続行を可にする
			listener.activity.canContinue = true;
			listener.activity.setActionBarVisible(true);
			listener.activity.doShare();
		}
	}
}
