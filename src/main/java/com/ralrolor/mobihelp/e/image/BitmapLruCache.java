package com.ralrolor.mobihelp.e.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {
	final ImageCache owner;

	BitmapLruCache(ImageCache imageCache, int cacheSize) {
		super(cacheSize);
		owner = imageCache;
	}

	/**
	 * Must use the same unit as the capacity from ImageCache: kilobytes.
	 */
	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// The cache size will be measured in kilobytes rather than
		// number of items.
		return ImageUtils.getBitmapSize(bitmap);
	}
}
