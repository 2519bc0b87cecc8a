/*
 * Sends screen-view and event hits to Google Analytics through one lazily built static Tracker,
 * which is named after the app, given its version, and given a persistent device-based client id.
 * The device id is worked out once and stored in the default shared preferences, so later runs
 * reuse it. The event overloads can attach custom dimensions, and by default these come from the
 * logged-in user. Every send method builds the tracker on demand, so initialize doesn't have to be
 * called first.
 */
package com.rentera.letstrip.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;

import java.util.UUID;

public class TrackingManager {
	/**
	 * Created at most once per process by initialize and shared by every caller.
	 */
	private static Tracker APP_TRACKER;
	/**
	 * Preference key under which the chosen device id is stored.
	 */
	private static String PREFS_DEVICE_ID = "track_prefs_device_id";

	public static String ACTION_VIEW = "view";
	public static String ACTION_CLICK = "click";
	public static String ACTION_RATE = "rate";
	public static String ACTION_COMMENT = "comment";
	public static String ACTION_MAP_PLACE_CLICK = "map place click";

	/**
	 * Synchronised on the class, so concurrent first calls build the tracker only once.
	 */
	synchronized public static void initialize(Context context) {
		if (APP_TRACKER == null) {
			APP_TRACKER = GoogleAnalytics.getInstance(context).newTracker(R.xml.tracker_config);
			String appName = context.getResources().getString(R.string.app_name);
			APP_TRACKER.setAppName(appName);
			APP_TRACKER.setAppVersion(getVersionName(context));
			APP_TRACKER.setClientId(getDeviceId(context));
		}
	}

	synchronized public static Tracker getDefaultTracker(Context context) {
		initialize(context);
		return APP_TRACKER;
	}

	/**
	 * Reuses the stored id when it is non-empty. Otherwise it takes the first available of the
	 * telephony device id, ANDROID_ID, Build.SERIAL, or a generated id, and adds a two-character
	 * prefix that shows which source was used.
	 */
	private static String getDeviceId(Context context) {
		String deviceId = null;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences.contains(PREFS_DEVICE_ID)) {
			deviceId = sharedPreferences.getString(PREFS_DEVICE_ID, null);
			if (!TextUtils.isEmpty(deviceId)) {
				return deviceId;
			}
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String tmDevice = null;
		// The telephony id is read only when READ_PHONE_STATE is granted; without it, the code
		// moves on to ANDROID_ID.
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			tmDevice = tm.getDeviceId();
		}

		String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		String serial = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			serial = Build.SERIAL;
		}

		if (tmDevice != null) {
			deviceId = "01" + tmDevice;
		} else if (androidId != null) {
			deviceId = "02" + androidId;
		} else if (serial != null) {
			deviceId = "03" + serial;
		} else {
			deviceId = getUniquePsuedoID();
		}

		// commit writes synchronously, so the id is stored before it is returned and is the same
		// on the next launch.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREFS_DEVICE_ID, deviceId);
		editor.commit();

		return deviceId;
	}

	private static String getUniquePsuedoID() {
		// Fallback ID built from the lengths of the device build properties
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

		// SERIAL is read through reflection, so any failure there falls back to the literal
		// "serial" instead of throwing.
		String serial = null;
		try {
			serial = android.os.Build.class.getField("SERIAL").get(null).toString();
			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
		} catch (Exception e) {
			serial = "serial";
		}

		// Combine the values we have found by using the UUID class to
		// create a unique identifier
		return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

	}

	/**
	 * Returns an empty string if the package's own info can't be found.
	 */
	private static String getVersionName(Context context) {
		String result = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when no user is logged in. Otherwise the order is user id, no value, user type,
	 * and this becomes custom dimensions 1 and 3; the user's name and email are not sent.
	 */
	private static String[] getDefaultDimensions(Context context) {
		String[] dimensions = null;
		if (Common.isLoggedIn(context)) {
			Bundle credential = Common.getCurrentLogin(context);
			dimensions = new String[3];
			dimensions[0] = String.valueOf(credential.getLong("id"));
			dimensions[2] = String.valueOf(credential.getInt("type"));
		}
		return dimensions;
	}

	/**
	 * Sets the user id field on the shared tracker, where it stays for later hits, and sends one
	 * sign-in event. An empty name sends nothing.
	 */
	synchronized public static void signIn(Context context, String userName) {
		Tracker tracker = getDefaultTracker(context);
		if (tracker != null && !TextUtils.isEmpty(userName)) {
			tracker.set("&uid", userName);
			tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("User Sign In").build());
		}
	}

	/**
	 * Every send overload does nothing when screenName is empty.
	 */
	public static void send(Context context, String screenName) {
		if (!TextUtils.isEmpty(screenName)) {
			Tracker tracker = getDefaultTracker(context);
			if (tracker != null) {
				tracker.setScreenName(screenName);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}

	public static void send(Context context, String screenName, String title) {
		if (!TextUtils.isEmpty(screenName)) {
			Tracker tracker = getDefaultTracker(context);
			if (tracker != null) {
				tracker.setScreenName(screenName);
				if (!TextUtils.isEmpty(title)) {
					tracker.setTitle(title);
				}
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}

	/**
	 * Uses the logged-in user's dimensions, or none when no user is logged in, because the varargs
	 * array is then null.
	 */
	public static void send(Context context, String screenName, String title, String category, String action) {
		send(context, screenName, title, category, action, getDefaultDimensions(context));
	}

	public static void send(Context context, String screenName, String title, String category, String action, String... dimensions) {
		if (!TextUtils.isEmpty(screenName)) {
			Tracker tracker = getDefaultTracker(context);
			if (tracker != null) {
				tracker.setScreenName(screenName);
				tracker.setTitle(title);
				HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
				builder.setCategory(category);
				builder.setAction(action);
				// For example, a three-element array fills custom dimensions 1, 2 and 3, and a
				// null element is passed on as it is.
				if (dimensions != null) {
					for (int i = 0; i < dimensions.length; i++) {
						// Custom dimensions start at index 1
						builder.setCustomDimension(i + 1, dimensions[i]);
					}
				}
				tracker.send(builder.build());
			}
		}
	}
}
