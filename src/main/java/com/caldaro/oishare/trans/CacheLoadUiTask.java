/*
 * UI-thread half of a cache read: shows the bitmap CacheLoadTask loaded and does nothing when it
 * is null.
 */
package com.caldaro.oishare.trans;

import android.graphics.Bitmap;

class CacheLoadUiTask implements Runnable {
	final CacheLoadTask task;
	CacheLoadUiTask(CacheLoadTask parent) {
		task = parent;
	}

	@Override
	public void run() {
		Bitmap bitmap = task.bitmap;
		if (bitmap != null) {
			task.activity.showFullThumbnail(task.item, task.index, bitmap);
		}
	}
}
