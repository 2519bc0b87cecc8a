/*
 * Downloads RSS documents, keeps each one as a file in a cache directory, and hands the parsed
 * feed to a FeedLoadCompletedListener. The two-argument loadRssXml names the cache file from an
 * MD5 hash of the URL. When the device is online, a Volley request fetches the URL, writes the
 * body over the cache file and then parses that file. When the device is offline, or the request
 * fails, the existing file is parsed instead. The File overload only reads an existing file, on
 * the caller's thread.
 */
package com.s16.rss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RssManager {
	/**
	 * Every generated cache file name starts with this prefix.
	 */
	public static final String CACHE_FILE_PREFIX = "RDC_";
	protected static final String TAG = RssManager.class.getSimpleName();
	
	/**
	 * Shared instance, created by the first getInstance call.
	 */
	private static RssManager INSTANCE;
	
	private final Context mContext;
	private final File mResponseCacheDir;
	private RequestQueue mRequestQueue;
	
	/**
	 * Only the first call's context and directory are used, and later calls get that same manager
	 * whatever they pass.
	 */
	public static RssManager getInstance(Context context, File cacheDir) {
		if (INSTANCE == null) {
			INSTANCE = new RssManager(context, cacheDir);
		}
		return INSTANCE;
	}
	
	public RssManager(Context context) {
		this(context, context.getCacheDir());
	}

	public RssManager(Context context, File cacheDir) {
		mContext = context;
		mResponseCacheDir = cacheDir;
	}

	protected Context getContext() {
		return mContext;
	}

	public File getResponseCacheDir() {
		return mResponseCacheDir;
	}
	
	/**
	 * A URL with extension ".xml" gives "RDC_", then 32 hex digits, then ".xml". A null or empty
	 * extension adds nothing.
	 */
	public static final String createCacheFileName(String url, String extension) {
		String cacheFileName = CACHE_FILE_PREFIX + md5(url);
		if (!TextUtils.isEmpty(extension)) {
			cacheFileName += extension;
		}
		return cacheFileName;
	}
	
	public static final boolean isOnline(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when a network is active and connected or connecting. A null active network
		// counts as offline.
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
	}

	public final boolean hasOfflineFile(String cacheFileName) {
		File offlineFile = new File(getResponseCacheDir(), cacheFileName);
		return offlineFile.exists() && offlineFile.canRead();
	}

	/**
	 * Returns null or empty input unchanged, and also returns the input itself if MD5 is
	 * unavailable. Each digest byte becomes two lowercase hex digits, so byte 0x0a gives "0a"
	 * rather than "a".
	 */
	public final static String md5(final String s) {
		String md5 = s;
		if (!TextUtils.isEmpty(s)) {
			try {
				MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
				digest.update(s.getBytes());
				byte messageDigest[] = digest.digest();

				// Create Hex String
				StringBuilder hexString = new StringBuilder();
				for (byte aMessageDigest : messageDigest) {
					String h = Integer.toHexString(0xFF & aMessageDigest);
					while (h.length() < 2)
						h = "0" + h;
					hexString.append(h);
				}
				md5 = hexString.toString();

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return md5;
	}

	public void loadRssXml(String url, final FeedLoadCompletedListener listener) {
		loadRssXml(url, createCacheFileName(url, ".xml"), listener);
	}

	/**
	 * An empty URL throws NullPointerException, and an empty cache name falls back to the hashed
	 * name.
	 */
	public void loadRssXml(String url, String cacheFileName, final FeedLoadCompletedListener listener) {
		if (TextUtils.isEmpty(url)) {
			throw new NullPointerException();
		}

		if (TextUtils.isEmpty(cacheFileName)) {
			cacheFileName = createCacheFileName(url, ".xml");
		}

		final File file = new File(getResponseCacheDir(), cacheFileName);

		// Parses the cache file and reports the feed, exactly once. A missing file or an I/O
		// failure reports null.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				RssFeed rssFeed = null;
				// When there is no cache file, the listener receives null.
				if (file.exists()) {
					try {
						final InputStream is = new FileInputStream(file);
						final RssParser parser = new RssParser();
						parser.parse(is);
						rssFeed = parser.getResult();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (listener != null) {
					listener.onFeedLoadCompleted(rssFeed);
				}
			}
		};

		// When online, the response overwrites the cache file, and the cache is then parsed on the
		// response callback. An empty response or an error parses the cache as it is.
		if (isOnline(getContext())) {
			// A queue from Volley.newRequestQueue delivers these callbacks on the main thread, so
			// in the online case the file is written and parsed there.
			final StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// Cache file.
					if (!TextUtils.isEmpty(response)) {
						try {
							final FileOutputStream fos = new FileOutputStream(file);
							fos.write(response.getBytes());
							fos.flush();
							fos.close();
						}
						catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Execute runnable.
					runnable.run();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					runnable.run();
				}
			});

			// One request queue serves every call.
			if (mRequestQueue == null) {
				// The queue is built once from the application context and kept for later calls.
				mRequestQueue = Volley.newRequestQueue(getContext().getApplicationContext());
			}
			mRequestQueue.add(stringRequest);
		}
		else {
			// When offline, the cache is parsed on a new thread.
			new Thread(runnable).start();
		}
	}

	/**
	 * Runs synchronously on the caller's thread and returns true only when the file exists and is
	 * readable. The listener is not called when the file is missing or reading it throws.
	 */
	public boolean loadRssXml(String url, File file, final FeedLoadCompletedListener listener) {
		final boolean hasOfflineFile = file != null && file.exists() && file.canRead();
		if (hasOfflineFile) {
			if (file.exists()) {
				try {
					final InputStream is = new FileInputStream(file);
					final RssParser parser = new RssParser();
					parser.parse(is);
					final RssFeed rssFeed = parser.getResult();
					if (listener != null) {
						listener.onFeedLoadCompleted(rssFeed);
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				if (listener != null) {
					listener.onFeedLoadCompleted(null);
				}
			}
		}
		return hasOfflineFile;
	}

	/**
	 * Receives the parsed feed, or null when no cache file existed or reading it failed.
	 */
	public interface FeedLoadCompletedListener {
		void onFeedLoadCompleted(RssFeed feed);
	}

}
