/*
 * Last step of the chain: calls clearResvAfter with the stored index and passes next on, so the
 * caller hears back only after the -1 pass returned 200.
 */
package com.caldaro.oishare.trans;

import com.caldaro.oishare.CompletionCallback;

class ChainedCompleteUiTask implements CompletionCallback {
	final ChainedCompleteCallback callback;
	ChainedCompleteUiTask(ChainedCompleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onComplete(int statusCode, byte[] body) {
		callback.listener.activity.clearResvAfter(callback.listener.index, callback.listener.next);
	}
}
