/*
 * Second step of the chained clear: only status 200 queues ChainedCompleteUiTask in target slot 2,
 * and any other status ends the chain there.
 */
package com.caldaro.oishare.trans;

import com.caldaro.oishare.CompletionCallback;

class ChainedCompleteCallback implements CompletionCallback {
	final ChainedCompleteListener listener;
	ChainedCompleteCallback(ChainedCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	public void onComplete(int statusCode, byte[] body) {
		if (200 == statusCode) {
			listener.activity.setTargetSlot(2, new ChainedCompleteUiTask(this));
		}
	}
}
