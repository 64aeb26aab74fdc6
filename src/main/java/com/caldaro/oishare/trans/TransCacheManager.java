package com.caldaro.oishare.trans;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Name under which the transfer helpers use the disk cache of ImageCacheUtils (the
 * implementation): load = loadCachedBitmap, save = saveBitmapToCache, SaveListener.onSaved =
 * SaveCallback.onFinished.
 */
public abstract class TransCacheManager {

	public interface SaveListener {
		void onSaved();
	}

	public static Bitmap load(Context context, String cacheSubDir, String infoPath) {
		return ImageCacheUtils.loadCachedBitmap(context, cacheSubDir, infoPath);
	}

	public static void save(Context context, String cacheSubDir, String infoPath, Bitmap bitmap,
			byte[] exifBytes, final SaveListener listener) {
		ImageCacheUtils.saveBitmapToCache(context, cacheSubDir, infoPath, bitmap, exifBytes,
				listener == null ? null : listener::onSaved);
	}
}
