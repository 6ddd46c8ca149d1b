/*
 * Keeps decoded bitmaps by URL for Volley's ImageLoader in an LruCache whose sizeOf is each
 * bitmap's byte count, so maxSize caps the total bytes and the least recently used bitmaps are
 * dropped first.
 */
package com.elvevo;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache for Volley's ImageLoader, sized in bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements
		ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}

	public Bitmap getBitmap(String url) {
		return get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
