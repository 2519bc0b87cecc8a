package com.s16.volley;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.s16.volley.cache.BitmapLruImageCache;
import com.s16.volley.cache.DiskLruImageCache;

/**
 * Singleton RequestQueue
 *
 */
public class RequestQueueSingleton {

	/**
	 * The types of caches available.
	 *
	 */
	public static enum CacheType {
		/** The DISK cache see {@link DiskLruImageCache}. */
		DISK, 
		/** The Mmeory cache see {@link BitmapLruImageCache}. */
		MEMORY
	};

      /** The Constant DEFAULT_IMAGECACHE_SIZE. */
      public static int DEFAULT_IMAGECACHE_SIZE = 10 * 1024 * 1024; 
      
      /** The Constant DEFAULT_IMAGECACHE_COMPRESS_FORMAT. */
      public static Bitmap.CompressFormat DEFAULT_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
      
      /** The Constant DEFAULT_IMAGECACHE_QUALITY: 0-100. */
      public static int DEFAULT_IMAGECACHE_QUALITY = 80;


	/** The m requestqueue instance. */
	private static RequestQueueSingleton mInstance;

	/** The m request queue. */
	private RequestQueue mRequestQueue;
	
	/** The m image loader. */
	private ImageLoader mImageLoader;

	/** The m context. */
	private final Context mContext;

	/**
	 * Gets the single instance of RequestQueueSingleton.
	 *
	 * @param context the context
	 * @param cacheType the cache type (Disk or Memory)
	 * @param uniqueName the unique name of the cache type
	 * @return single instance of RequestQueueSingleton
	 */
	public static synchronized RequestQueueSingleton getInstance(final Context context, final CacheType cacheType, final String uniqueName) {
		// The static defaults are read at the time of the call, so changing them affects only an
		// instance created after the change.
		return getInstance(context, cacheType, uniqueName, DEFAULT_IMAGECACHE_SIZE, DEFAULT_IMAGECACHE_COMPRESS_FORMAT,
				DEFAULT_IMAGECACHE_QUALITY);
	}

	/**
	 * Gets the single instance of RequestQueueSingleton.
	 *
	 * @param context the context
	 * @param cacheType the cache type (Disk or Memory)
	 * @param uniqueName the unique name of the cache type
	 * @param cacheSize the cache size
	 * @param compressFormat the compress format
	 * @param quality the quality (0-100)
	 * @return single instance of RequestQueueSingleton
	 */
	public static synchronized RequestQueueSingleton getInstance(final Context context, final CacheType cacheType, final String uniqueName,
			final int cacheSize, final Bitmap.CompressFormat compressFormat, final int quality) {
		// Only the first call's arguments take effect. Later calls return the existing instance
		// and ignore their cache type, name, size, format and quality.
		if (mInstance == null) {
			mInstance = new RequestQueueSingleton(context, cacheType, uniqueName, cacheSize, compressFormat, quality);
		}
		return mInstance;
	}

	/**
	 * Instantiates a new request queue singleton.
	 *
	 * @param context the context
	 * @param cacheType the cache type
	 * @param uniqueName the unique name
	 * @param cacheSize the cache size (strong reference cache size for memory type of cache)
	 * @param compressFormat the compress format
	 * @param quality the quality
	 */
	private RequestQueueSingleton(final Context context, final CacheType cacheType, final String uniqueName,
			final int cacheSize, final Bitmap.CompressFormat compressFormat, final int quality) {
		// Only the application context is kept, so a passed Activity is not held for the life of
		// the process.
		mContext = context.getApplicationContext();
		// The queue must exist before the ImageLoader is built, because the loader is bound to it.
		mRequestQueue = getRequestQueue();
		ImageLoader.ImageCache cache;
		// Any value other than DISK, including null, selects the memory cache.
		if (cacheType == CacheType.DISK) {
			cache = new DiskLruImageCache(context, uniqueName, cacheSize, compressFormat, quality);
		} else {
			cache = new BitmapLruImageCache(cacheSize);
		}

		mImageLoader = new ImageLoader(mRequestQueue, cache);
	}

	/**
	 * Gets the request queue.
	 *
	 * @return the request queue
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// getApplicationContext() is key, it keeps you from leaking the
			// Activity or BroadcastReceiver if someone passes one in.
			mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
		}
		return mRequestQueue;
	}

	/**
	 * Adds the to request queue.
	 *
	 * @param <T> the generic type
	 * @param req the req
	 */
	public <T> void addToRequestQueue(final Request<T> req) {
		getRequestQueue().add(req);
	}

	/**
	 * Gets the image loader.
	 *
	 * @return the image loader
	 */
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

}
