/*
 * App-wide constants: server addresses built from one base URL, preference keys, language codes,
 * sync broadcast actions and extras, date formats, sort modes, sync intervals and progress states.
 * Storage folders are resolved on demand: temp, user-image and data-cache folders under the
 * internal cache directory, whose absolute paths are cached in static fields after the first call,
 * and a data folder on external storage chosen by permission and mount state on every call.
 */
package com.rentera.letstrip;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;

public class Constants {
    public static final String SCHEME_HTTP = "http://";
    public static final String SCHEME_HTTPS = "https://";
    /**
     * The base host can be overridden with the letstrip.web_base_url system property; all HTTP
     * constants below are built from it when the class loads, so the property must be set before
     * Constants is first used.
     */
    public static final String HTTP_WEB_BASE_URL = System.getProperty("letstrip.web_base_url", SCHEME_HTTPS + "www.travelguide.example");
    public static final String HTTP_BASE_URL = HTTP_WEB_BASE_URL + "/guide_web_V2";
    /**
     * Example: HTTP_IMAGE_DIR_URL is the base followed by /guide_web_V2/images/.
     */
    public static final String HTTP_IMAGE_DIR_URL = HTTP_BASE_URL + "/images/";
    public static final String HTTP_AVATAR_IMAGE_DIR_URL = HTTP_BASE_URL + "/user/";
    public static final String HTTP_SERVICE_URL = HTTP_BASE_URL + "/services/";
    /**
     * Same string as HTTP_SERVICE_URL, so uploads and service calls share one path prefix.
     */
    public static final String HTTP_FILE_UPLOAD_URL = HTTP_BASE_URL + "/services/";

    public static final String HTTP_FESTIVAL_URL = HTTP_WEB_BASE_URL + "/festivals-rss.xml";
    public static final String HTTP_ARTICLE_URL = HTTP_WEB_BASE_URL + "/article-rss.xml";

    public static final String PREFIX_AVATAR_FILE = "AVATAR_";

    public static final String URL_CREDIT = "file:///android_asset/credit.html";

    public static final String URL_TERMS_OF_USE = "file:///android_asset/terms_of_use.html";

    /**
     * Values stored under PREFS_LANGUAGE_SELECT; only LANGUAGE_MY_MM changes text in
     * Common.getTranslatedText.
     */
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_MY = "my";
    public static final String LANGUAGE_MY_MM = "my-mm";
    public static final String LANGUAGE_MY_ZG = "my-zg";

    public static final String PREFS_LANGUAGE_SELECT = "prefs_languages_selector";
    public static final String PREFS_VERSION_NAME = "prefs_version_name";
    public static final String PREFS_LAST_SYNC_TIME = "prefs_last_sync_time";
    public static final String PREFS_LAST_ADS_SYNC_TIME = "prefs_last_ads_sync_time";
    public static final String PREFS_LOGIN_USER_ID = "prefs_login_user_id";
    public static final String PREFS_LOGIN_USER_NAME = "prefs_login_user_name";
    public static final String PREFS_LOGIN_USER_EMAIL = "prefs_login_user_email";
    public static final String PREFS_LOGIN_USER_TYPE = "prefs_login_user_type";
    public static final String PREFS_LAST_LOCATION_LAT = "prefs_last_location_lat";
    public static final String PREFS_LAST_LOCATION_LON = "prefs_last_location_lon";
    public static final String PREFS_SORT_MODE = "prefs_sort_mode";
    public static final String PREFS_SORT_MODE_TRIPPLAN = "prefs_sort_mode_tripplan";
    public static final String PREFS_SELECTED_CITY_ID = "prefs_city_id";
    public static final String PREFS_SELECTED_CITY_NAME = "prefs_city_name";

    /**
     * Same key string as PREFS_VERSION_NAME, so both constants name one preference entry.
     */
    public static final String PREFS_ABOUT = "prefs_version_name";

    public static final String PREFS_CREDIT = "prefs_credit";

    /**
     * Action string for sync broadcasts; the EXTENDED_ keys below name the extras placed on them.
     */
    public static final String BROADCAST_ACTION = "com.rentera.letstrip.sync.BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "com.rentera.letstrip.sync.STATUS";
    public static final String EXTENDED_PROGRESS_STATUS = "com.rentera.letstrip.sync.PROGRESS";
    public static final String EXTENDED_SYNC_RESULT = "com.rentera.letstrip.sync.RESULT";
    public static final String EXTENDED_STATUS_LOG = "com.rentera.letstrip.sync.LOG";

    public static final String ACTION_REFRESH = "com.rentera.letstrip.ACTION_REFRESH";
    public static final String SCHEDULE_ACTION = "com.rentera.letstrip.ACTION_REFRESH_SCHEDULE";

    /**
     * DATE_FORMAT_SQL uses the same year, month, day order and slash separators as MIN_DATE_STR.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

    public static final SimpleDateFormat DATE_FORMAT_LONG = new SimpleDateFormat("MMMM dd, yyyy");

    public static final SimpleDateFormat DATE_FORMAT_SQL = new SimpleDateFormat("yyyy/MM/dd");

    public static final String MIN_DATE_STR = "1900/01/01";
    /**
     * Values for PREFS_SORT_MODE; SORT_MODE_NAME is the default in Common.getSortMode.
     */
    public static final int SORT_MODE_NAME = 0;
    public static final int SORT_MODE_RATE = 1;
    public static final int SORT_MODE_DATE = 2;

    /**
     * Values for PREFS_SORT_MODE_TRIPPLAN reuse 0 to 2 in a different order, so the same stored
     * int means different modes in the two sets.
     */
    public static final int SORT_MODE_TRIPPLAN_NEARBY = 0;
    public static final int SORT_MODE_TRIPPLAN_NAME = 1;
    public static final int SORT_MODE_TRIPPLAN_RATE = 2;

    /**
     * SYNC_FREQUENCY is 3600 and SYNC_FREQUENCY_ADS 1800, so in the same unit the ads interval is
     * half the main one.
     */
    public static final long SYNC_FREQUENCY = 60 * 60;
    public static final long SYNC_FREQUENCY_ADS = 30 * 60;
    public static final long SCHEDULE_FREQUENCY = 60000;

    /**
     * Progress states are numbered 0 to 4 from started to complete; STATE_LOG, -1, sits outside
     * that sequence.
     */
    public static final int STATE_LOG = -1;
    public static final int STATE_ACTION_STARTED = 0;
    public static final int STATE_ACTION_CONNECTING = 1;
    public static final int STATE_ACTION_PROGRESS_START = 2;
    public static final int STATE_ACTION_PROGRESS_COMPLETE = 3;
    public static final int STATE_ACTION_COMPLETE = 4;

    public static final float LOCATION_MAX_DISTANCE = 1000.0f;
    public static final float LOCATION_MIN_DISTANCE = 100.0f;

    public static final int AVATAR_IMAGE_SIZE = 300;

    /**
     * Lazily filled caches: DATA_FOLDER holds a path relative to the external storage root, the
     * other three hold absolute paths.
     */
    private static String DATA_FOLDER;
    private static String TEMP_FOLDER;
    private static String DATA_CACHE_FOLDER;
    private static String USER_IMAGES_FOLDER;
    private static final String ANDROID_DATA = "/Android/data/";
    /**
     * Returns the internal cache dir or a named subfolder of it, creating the folder when missing;
     * a null or empty subfolder yields the cache dir itself.
     */
    private static File getCacheDir(Context context, String subfolder) {
        File file;
        if(!TextUtils.isEmpty(subfolder)) {
            file = new File(context.getCacheDir(), subfolder);
        } else {
            file = context.getCacheDir();
        }
        if(!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
    // Falls back to the internal cache dir without storage permission; null if external storage isn't mounted
    public static File getDataFolder(Context context) {
        if(DATA_FOLDER == null) {
            // Relative to the external storage root. For this package it is
            // "/Android/data/com.rentera.letstrip/".
            DATA_FOLDER = ANDROID_DATA + context.getPackageName() + File.separator;
        }
        File dataDir = null;
        // The permission check runs on every call and before the mount check, so the result
        // follows the current grant.
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            dataDir = context.getCacheDir();
        } else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // DATA_FOLDER starts with a separator, so it is appended directly to the storage root
            // path.
            String dataDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + DATA_FOLDER;
            dataDir = new File(dataDirPath);
            if(!dataDir.exists()) {
                dataDir.mkdirs();
            }
        }
        return dataDir;
    }

    public static File getTempFolder(Context context) {
        File tempDir = null;
        // The first call creates the temp subfolder and caches its absolute path; later calls
        // rebuild a File from that path without checking that the folder still exists.
        if(TEMP_FOLDER == null) {
            tempDir = getCacheDir(context, "temp");
            if(tempDir != null) {
                TEMP_FOLDER = tempDir.getAbsolutePath();
            }
        } else {
            tempDir = new File(TEMP_FOLDER);
        }
        return tempDir;
    }

    public static File getUserImageFolder(Context context) {
        File userImageDir = null;
        // Same caching as getTempFolder, for the userimages subfolder.
        if(USER_IMAGES_FOLDER == null) {
            userImageDir = getCacheDir(context, "userimages");
            if(userImageDir != null) {
                USER_IMAGES_FOLDER = userImageDir.getAbsolutePath();
            }
        } else {
            userImageDir = new File(USER_IMAGES_FOLDER);
        }
        return userImageDir;
    }

    public static File getDataCacheFolder(Context context) {
        File dataCacheDir = null;
        // Same caching as getTempFolder, for the datacache subfolder.
        if(DATA_CACHE_FOLDER == null) {
            dataCacheDir = getCacheDir(context, "datacache");
            if(dataCacheDir != null) {
                DATA_CACHE_FOLDER = dataCacheDir.getAbsolutePath();
            }
        } else {
            dataCacheDir = new File(DATA_CACHE_FOLDER);
        }
        return dataCacheDir;
    }
}
