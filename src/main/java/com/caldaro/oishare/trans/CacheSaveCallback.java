/*
 * Receives the cache-save notice and moves to the UI thread, where CacheSaveUiTask shows the saved
 * bitmap for the listener's item.
 */
package com.caldaro.oishare.trans;

import android.graphics.Bitmap;

class CacheSaveCallback implements TransCacheManager.SaveListener {
	final FullImageListener listener;
	final Bitmap bitmap;
	CacheSaveCallback(FullImageListener listener, Bitmap bitmap) {
		this.listener = listener;
		this.bitmap = bitmap;
	}

	@Override
	public void onSaved() {
		listener.activity.runOnUiThread(new CacheSaveUiTask(this));
	}
}
