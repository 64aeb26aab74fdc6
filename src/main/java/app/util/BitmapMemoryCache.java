/*
 * Keeps bitmaps in memory keyed by an int and evicts the least recently used once their total size
 * would pass 40 MiB (41,943,040 bytes). Size is row bytes times height, so a 1000×1000 ARGB_8888
 * bitmap counts as 4,000,000 bytes and about ten fit. put ignores a null bitmap and never replaces
 * an entry already stored for a key.
 */
package app.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapMemoryCache {
	private static final String LOG_TAG = "j";
	private LruCache<Integer, Bitmap> cache;

	public BitmapMemoryCache(){
		cache = new LruCache<Integer,Bitmap>(1024 * 1024 * 40){
			@Override
			protected int sizeOf(Integer key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	public void put(int nImg , Bitmap bitmap) {
		if( null == bitmap ) return;
		
		if( null == cache.get(nImg) ){

			{
				AppLog.debugIfLoggable(LOG_TAG, "new memory cache .");
				cache.put(nImg, bitmap);
			}
		}else{
			if( null != cache.get(nImg) ){
				AppLog.debugIfLoggable(LOG_TAG, "Memory cache exists.");
			}else{
				cache.remove(nImg);
				AppLog.debugIfLoggable(LOG_TAG, "Memory cache was removed. cache again.");
				cache.put(nImg, bitmap);
			}
		}
	}
	public Bitmap get(int nImg) {
		if( null != cache.get(nImg) ){
			Bitmap ret = cache.get(nImg);
			if( null != ret )
				return ret;
			cache.remove(nImg);
		}
		return null;
	}

	public int size(){
		return cache.size();
	}
	public void remove(int nImg)
	{
		
		cache.remove(nImg);
	}
	public void clear() {
		cache.evictAll();
	}
}
