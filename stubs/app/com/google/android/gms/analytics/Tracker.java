// Stand-in for Google Analytics' Tracker (not served here): merges its own fields into each hit, logs it and keeps it in getHits().
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private static final List<Map<String, String>> sHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, String> mFields = new HashMap<>();

    Tracker() {
    }

    /** Every hit sent by any tracker in this process, oldest first (tests may clear it). */
    public static List<Map<String, String>> getHits() {
        return sHits;
    }

    /** A null value removes the field. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            mFields.remove(key);
        } else {
            mFields.put(key, value);
        }
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void setClientId(String clientId) {
        set("&cid", clientId);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setTitle(String title) {
        set("&dt", title);
    }

    /** The hit's own fields win over the tracker's. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(mFields);
        merged.putAll(hit);
        Log.i(TAG, "hit " + merged);
        sHits.add(merged);
    }
}
