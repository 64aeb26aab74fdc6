package com.caldaro.oishare.trans;

import android.graphics.Bitmap;

class CacheLoadTask implements Runnable {
	final ImageTransListActivity activity;
 	final ImageTransListActivity.ImageItem item;
	final int index;
	Bitmap bitmap;

	CacheLoadTask(
		ImageTransListActivity activity,
		ImageTransListActivity.ImageItem item,
		int index) {
		this.activity = activity;
		this.item = item;
		this.index = index;
	}

	@Override
	public void run() {
		// Reads the cache here, off the UI thread; CacheLoadUiTask.run shows the result there.
		bitmap = TransCacheManager.load(activity.getApplicationContext(),
			"/TransPager",
			item.path);
		activity.runOnUiThread(new CacheLoadUiTask(this));
	}
}
