package com.ralrolor.mobihelp.e.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageCache {
	private final LruCache memoryCache;
	
	public ImageCache() {
		this.memoryCache = new BitmapLruCache(this,getCacheSize());
	}
	
	/**
	 * Capacity in kilobytes: with a 64 MB heap, maxMemory is 65536 KB and the cache gets 16384 KB.
	 */
	private int getCacheSize() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/4th of the available memory for this memory cache.
		final int cacheSize = maxMemory /4;

		return cacheSize;
	}
	
	public void evictAll() {
		if (memoryCache != null)
			memoryCache.evictAll();
	}
	
	public void put(String key, Bitmap value) {
		// The first bitmap stored for a key is kept. Later puts for the same key are ignored.
		if (get(key) == null) {
			if (memoryCache != null)
				memoryCache.put(key, value);
		}
	}
	
	public Bitmap get(String key) {
		if (memoryCache != null)
			return (Bitmap) memoryCache.get(key);
		else 
			return null;
	}
}
