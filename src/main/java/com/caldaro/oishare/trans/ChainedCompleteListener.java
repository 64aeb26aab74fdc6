/*
 * First step of a three-step chain: whatever its own status, it calls clearResvAfter(-1), and next
 * is reached only through ChainedCompleteCallback and ChainedCompleteUiTask.
 */
package com.caldaro.oishare.trans;

import com.caldaro.oishare.CompletionCallback;

class ChainedCompleteListener implements CompletionCallback {
	final ImageTransListActivity activity;
	final int index;
	final CompletionCallback next;

	ChainedCompleteListener(ImageTransListActivity activity,
			int index,
			CompletionCallback callback) {
		this.activity = activity;
		this.index = index;
		this.next = callback;
	}

	@Override
	public void onComplete(int statusCode, byte[] body) {
		activity.clearResvAfter(-1, new ChainedCompleteCallback(this));
	}
}
