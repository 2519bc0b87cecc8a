package com.s16.app;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to calculate a md5 checksum.
 *
 */
public class Md5Checksum {
	private static final String TAG = Md5Checksum.class.getSimpleName();

	/**
	 * Calculates MD5 sum of the given content string.
	 *
	 * @param content content string
	 * @return MD5 sum, or null if the content is empty
	 */
	public static String calculate(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		// getBytes uses the platform default charset, while encode names UTF-8; the two give the
		// same sum only when the default is UTF-8.
		byte[] bytes = content.getBytes();
		digest.update(bytes, 0, bytes.length);

		return bytesToHexString(digest.digest());
	}

	/**
	 * Calculates MD5 sum of the given file.
	 *
	 * @param file
	 * @return MD5 sum, or null if the file cannot be opened
	 * @throws IOException
	 */
	public static String calculate(File file) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// Only FileNotFoundException turns into null; other IOExceptions reach the caller. The
			// stream is closed in either case.
			return calculate(fis);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception while getting FileInputStream", e);
			return null;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Calculates md5 sum of the contents of this input stream.
	 *
	 * @param is
	 * @return String representation of md5 sum
	 * @throws IOException
	 */
	public static String calculate(InputStream is) throws IOException {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		byte[] buffer = new byte[8192];
		int read = 0;
		// Reads until the end of the stream and leaves the stream open; closing it is up to the
		// caller.
		while ((read = is.read(buffer)) > 0) {
			digest.update(buffer, 0, read);
		}

		return bytesToHexString(digest.digest());
	}

	/**
	 * Checks the MD5 sum of the given file against the provided one.
	 *
	 * @param updateFile
	 * @param md5String expected MD5 sum
	 * @return true if the sums match
	 * @throws IOException
	 */
	public static boolean calculate(File updateFile, String md5String) throws IOException {
		if (TextUtils.isEmpty(md5String) || updateFile == null) {
			Log.e(TAG, "MD5 string empty or updateFile null");
			return false;
		}
		String calculatedDigest = calculate(updateFile);
		if (calculatedDigest == null) {
			Log.e(TAG, "calculatedDigest null");
			return false;
		}
		Log.v(TAG, "Calculated digest: " + calculatedDigest);
		Log.v(TAG, "Provided digest: " + md5String);

		// Both sums are trimmed and compared ignoring case, so an uppercase or padded expected sum
		// still matches the lowercase hex produced here.
		return calculatedDigest.trim().equalsIgnoreCase(md5String.trim());
	}

	/**
	 * Checks the MD5 sum of the given content string against the provided one.
	 *
	 * @param contentStr content string
	 * @param md5String expected MD5 sum
	 * @return true if the sums match
	 */
	public static boolean calculate(String contentStr, String md5String) {
		if (TextUtils.isEmpty(md5String) || TextUtils.isEmpty(contentStr)) {
			Log.e(TAG, "MD5 string empty or content null");
			return false;
		}
		String calculatedDigest = calculate(contentStr);
		if (calculatedDigest == null) {
			Log.e(TAG, "calculatedDigest null");
			return false;
		}
		Log.v(TAG, "Calculated digest: " + calculatedDigest);
		Log.v(TAG, "Provided digest: " + md5String);
		return calculatedDigest.trim().equalsIgnoreCase(md5String.trim());
	}

	/**
	 * Encodes a string as the hex MD5 sum of its UTF-8 bytes.
	 *
	 * @param string string to be encoded
	 * @return encoded string
	 */
	public static String encode(String string) {
		String encoded = null;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Unlike calculate(String), an empty string is hashed rather than rejected, and a null
			// string throws NullPointerException.
			byte[] md5 = digest.digest(string.getBytes(Charset.forName("UTF-8")));
			encoded = bytesToHexString(md5);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return encoded;
	}

	private static String bytesToHexString(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes exactly two lowercase hex digits, negative bytes included: (byte)
			// 0xAB gives "ab" and 5 gives "05". A 16-byte digest yields 32 characters.
			s.append(String.format("%1$02x", bytes[i]));
		}

		return s.toString();
	}
}
