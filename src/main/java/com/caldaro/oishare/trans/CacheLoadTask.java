package com.caldaro.oishare.trans;

class CacheLoadTask implements Runnable {
	final ImageTransListActivity activity;
 	final ImageTransListActivity.ImageItem item;
	final int index;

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
		// Only moves to the UI thread; the cache read happens in CacheLoadUiTask.run.
		activity.runOnUiThread(new CacheLoadUiTask(this));
	}
}
