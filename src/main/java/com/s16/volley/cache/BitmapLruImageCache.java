/*
 * An in-memory image cache for Volley's ImageLoader. The URL is the key, and size is counted in
 * bitmap bytes, so the LruCache evicts the least recently used bitmaps once the total goes past
 * the limit.
 */
package com.s16.volley.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of bitmaps, limited to cacheSize bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruImageCache(int cacheSize) {
        super(cacheSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // The size is counted in bytes, so cacheSize is in bytes as well. For example, a 100x100
        // ARGB_8888 bitmap counts as 40,000.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
