/*
 * Runs after the cache save and shows the decoded bitmap as the item's full thumbnail, then calls
 * finishFullImage for the same item and index.
 */
package com.caldaro.oishare.trans;

class CacheSaveUiTask implements Runnable {
	final CacheSaveCallback callback;
	CacheSaveUiTask(CacheSaveCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.listener.activity.showFullThumbnail(callback.listener.item, callback.listener.index, callback.bitmap);
		callback.listener.activity.finishFullImage(callback.listener.item, callback.listener.index);
	}
}
