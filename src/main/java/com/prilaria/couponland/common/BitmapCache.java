/*
 * Memory cache for Volley's image loader, keyed by image URL. It evicts the least recently used
 * bitmaps once their total bytes pass the budget.
 */
package com.prilaria.couponland.common;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory LRU cache of bitmaps for Volley's ImageLoader.
 */
public class BitmapCache implements ImageLoader.ImageCache {

	private LruCache<String, Bitmap> cache;

	public BitmapCache() {
		// The budget is an eighth of the heap limit in bytes, so a 64 MB limit gives 8 MB; sizeOf
		// also counts bytes, so the units match.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
