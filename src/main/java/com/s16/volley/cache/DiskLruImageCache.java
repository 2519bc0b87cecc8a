/*
 * A disk cache of images for Volley's ImageLoader. putBitmap compresses each bitmap into its own
 * file, then trims the folder. getBitmap decodes a file and refreshes its modification time. That
 * time is the only record of use, so trimming deletes the files with the oldest times first. Both
 * methods are synchronized on the instance.
 */
package com.s16.volley.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.s16.app.Md5Checksum;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of bitmaps, one compressed file per URL in the cache sub-folder uniqueName. When the
 * folder grows beyond cacheSize bytes, the least recently used files are deleted.
 */
public class DiskLruImageCache implements ImageLoader.ImageCache {
    private static final String TAG = DiskLruImageCache.class.getSimpleName();

    private final File mCacheDir;
    private final long mMaxSize;
    private final Bitmap.CompressFormat mCompressFormat;
    private final int mQuality;

    public DiskLruImageCache(Context context, String uniqueName, int cacheSize,
            Bitmap.CompressFormat compressFormat, int quality) {
        // The sub-folder sits inside the app's cache directory and is not created until the first
        // putBitmap.
        mCacheDir = new File(context.getCacheDir(), uniqueName);
        mMaxSize = cacheSize;
        mCompressFormat = compressFormat;
        mQuality = quality;
    }

    @Override
    public synchronized Bitmap getBitmap(String url) {
        File file = getFile(url);
        if (!file.isFile()) {
            return null;
        }
        // Touching the file marks it as recently used, so trimToSize sorts it as newest. Without
        // this, eviction would follow write order alone.
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Override
    public synchronized void putBitmap(String url, Bitmap bitmap) {
        // Called on every put, because the folder may have been removed since the last call.
        mCacheDir.mkdirs();
        File file = getFile(url);
        // try-with-resources closes the stream even on failure. After an IOException the partial
        // file is deleted, so no truncated image stays behind.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            bitmap.compress(mCompressFormat, mQuality, out);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
            file.delete();
        }
        // Trimming runs after the write, so the new file is counted; a file larger than the limit
        // is itself deleted.
        trimToSize();
    }

    private File getFile(String url) {
        // Each URL maps to one fixed name from Md5Checksum.encode, so a second put for the same
        // URL overwrites the file.
        return new File(mCacheDir, Md5Checksum.encode(url));
    }

    private void trimToSize() {
        File[] files = mCacheDir.listFiles();
        // listFiles returns null if the folder does not exist yet or cannot be read.
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= mMaxSize) {
            return;
        }
        // Sorts oldest first. The long difference is turned into its sign and not cast to int,
        // which could overflow and give the wrong order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long d = a.lastModified() - b.lastModified();
                return d < 0 ? -1 : (d > 0 ? 1 : 0);
            }
        });
        // Deletes oldest first until the total fits. For example, a limit of 100 with files of 60,
        // 50 and 30 bytes, oldest first: the total is 140, deleting the 60 leaves 80, and the loop
        // stops.
        for (File file : files) {
            if (size <= mMaxSize) {
                break;
            }
            size -= file.length();
            file.delete();
        }
    }
}
