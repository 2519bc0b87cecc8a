/*
 * Keeps one instance per process, bound to the application context's cache directory. Reads and
 * writes synchronize on that instance, so they never interleave within the process. Every
 * IOException is rethrown as CacheTransactionException.
 */
package com.s16.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Keeps named UTF-8 text files in the application cache folder.
 */
public class SimpleCacheManager {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static SimpleCacheManager sInstance;

    private final File mCacheDir;

    /**
     * Only the application context's cache directory is kept, so the Context passed in is not
     * retained.
     */
    public static synchronized SimpleCacheManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimpleCacheManager(context.getApplicationContext().getCacheDir());
        }
        return sInstance;
    }

    private SimpleCacheManager(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public boolean hasFile(String fileName) {
        // isFile is false both for a missing path and for a directory.
        return new File(mCacheDir, fileName).isFile();
    }

    public synchronized String readString(String fileName) throws CacheTransactionException {
        try (InputStream in = new FileInputStream(new File(mCacheDir, fileName))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            throw new CacheTransactionException(e);
        }
    }

    public synchronized void write(String content, String fileName) throws CacheTransactionException {
        // Recreates the cache folder if it is gone. The result is ignored, and a folder that still
        // can't be made surfaces as the stream's IOException.
        mCacheDir.mkdirs();
        // FileOutputStream truncates an existing file, so write replaces the content rather than
        // appending.
        try (OutputStream out = new FileOutputStream(new File(mCacheDir, fileName))) {
            out.write(content.getBytes(UTF_8));
        } catch (IOException e) {
            throw new CacheTransactionException(e);
        }
    }

    public static class CacheTransactionException extends Exception {

        public CacheTransactionException(Throwable cause) {
            super(cause);
        }
    }
}
