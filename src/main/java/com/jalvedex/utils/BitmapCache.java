/*
 * String-keyed bitmap cache holding soft references, so the VM may reclaim bitmaps under memory
 * pressure. An entry whose bitmap was cleared or recycled is removed when read.
 */
package com.jalvedex.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
	private HashMap<String, SoftReference<Bitmap>> cache;

	public BitmapCache() {
		this(10);
	}
	
	public BitmapCache(int initCapacity) {
		cache = new HashMap<String, SoftReference<Bitmap>>(initCapacity);
	}

	public Bitmap get(String key) {
		Bitmap ret = null;
		SoftReference<Bitmap> ref = cache.get(key);
		if (ref != null) {
			ret = ref.get();
			if (ret == null || ret.isRecycled()) {
				cache.remove(key);
				ret = null;
			}
		}
		return ret;
	}

	public void put(String key, Bitmap bm) {
		// A null key or bitmap is silently ignored.
		if (key != null && bm != null) {
			cache.put(key, new SoftReference<Bitmap>(bm));
		}
	}

	public void refresh() {
		LangUtils.clearReferences(cache);
	}

	public int size() {
		refresh();
		return cache.size();
	}
}
