package com.s16.app;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class IOUtils {

	/**
	 * Copy a file from source to destination.
	 * If this fails, we return false.
	 * @param src the source file.
	 * @param dst the destination file.
	 * @return true if successful.
	 */
	public static boolean copyFile(File src, File dst) {
		if (src == null) { return false; }
		if (dst == null) { return false; }
		
		try {
			File sd = Environment.getExternalStorageDirectory();
			// Copies only when external storage is both readable and writable; otherwise nothing
			// is copied and false is returned.
			if (sd.canWrite() && sd.canRead()) {
				
				// Both channels are closed however the copy ends.
				try (FileChannel fis = new FileInputStream(src).getChannel();
						FileChannel fos = new FileOutputStream(dst).getChannel()) {
					// Copies fis.size() bytes from position 0 into dst, which FileOutputStream has
					// already created or truncated.
					fos.transferFrom(fis, 0, fis.size());
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return false;
	}

	/**
	 * Copies file stored in Uri to path specified as <b>dst</b> File.
	 * @param c the Context used to access ContentResolver.
	 * @param uri the uri that holds the location of the source file.
	 * @param dst the destination file to copy into.
	 * @return true if successful
	 */
	public static boolean copyFile(Context c, Uri uri, File dst) {
		if (uri == null) { return false; }
		if (dst == null) { return false; }
		
		InputStream in = null;           
		OutputStream out = null;        
		boolean absoluteUri = false;

		String scheme = uri.getScheme();
		// Only content and file URIs are opened through the ContentResolver; any other scheme, or
		// none, returns false without touching dst.
		if("content".equals(scheme) || "file".equals(scheme)) {
			absoluteUri = true;
		}

		if (!absoluteUri) {
			return false;
		}
		
		try {
			in = new BufferedInputStream(c.getContentResolver().openInputStream(uri));
			// dst is created or truncated here, so a failure inside the loop leaves it partly
			// written.
			out = new FileOutputStream(dst);

			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			return false;
		} finally {
			// Close errors are ignored; the result depends only on the copy loop.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					//nothing to do really...
				}
			}
			
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					//nothing here
				}
			}
		}
		
		return true;
	}
}
