/*
 * Gives a subclass a Bundle of free-form key-value data alongside its own fields. Values go in
 * through the typed putExtras overloads and come out through the typed get...Extra methods, and
 * all of them share the one extrasData bundle. setExtras can swap that bundle or set it to null,
 * after which the put methods recreate an empty one and the getters return a default.
 */
package com.s16.rss;

import android.os.Bundle;

/**
 * RssExtra
 *
 */
public class RssExtra {
	protected static String TAG = "RssExtra";
	
	/**
	 * Starts as an empty bundle, and only setExtras can make it null.
	 */
	protected Bundle extrasData = new Bundle();
	
	protected RssExtra() {
		
	}
	
	/**
	 * Replaces a null bundle, which setExtras(null) can leave behind, so that a put never fails on
	 * a null field.
	 */
	private void ensureData() {
        if (extrasData == null) {
            extrasData = new Bundle();
        }
    }
	
	/**
     * Replace any Bundle for extra data currently associated with this
     * object, using the new Bundle extras.
     * 
     * @see #putExtras
     * @see #getExtras
     */
    public void setExtras(Bundle extras) {
        // The given bundle is stored as a reference, so later changes made through either side are
        // seen by both.
        this.extrasData = extras;
    }
    
    /**
     * Retrieves the Bundle of extended data.
     * 
     * @see #putExtras
     */
    public Bundle getExtras() {
        // Returns the live bundle, which may be null after setExtras(null).
        return extrasData;
    }
    
    /**
     * Add extended data.
     * 
     */
    public void putExtras(String key, boolean value) {
        ensureData();
        extrasData.putBoolean(key, value);
    }
    
    /**
     * Add extended data.
     * 
     */
    public void putExtras(String key, short value) {
        ensureData();
        extrasData.putShort(key, value);
    }
    
    /**
     * Add extended data.
     * 
     */
    public void putExtras(String key, int value) {
        ensureData();
        extrasData.putInt(key, value);
    }
    
    /**
     * Add extended data.
     * 
     */
    public void putExtras(String key, long value) {
        ensureData();
        extrasData.putLong(key, value);
    }
    
    /**
     * Add extended data.
     * 
     */
    public void putExtras(String key, float value) {
        ensureData();
        extrasData.putFloat(key, value);
    }
    
    /**
     * Add extended data.
     * 
     */
    public void putExtras(String key, double value) {
        ensureData();
        extrasData.putDouble(key, value);
    }
    
    /**
     * Add extended data.
     * 
     */
    public void putExtras(String key, String value) {
        ensureData();
        extrasData.putString(key, value);
    }
    
    
    /**
     * Returns false when there is no bundle or no value under the name.
     */
    public boolean getBooleanExtra(String name) {
    	return extrasData != null && extrasData.getBoolean(name);
    }
    
    /**
     * Returns zero when there is no bundle or no value under the name, and the same default rule
     * holds for the int, long, float and double getters below.
     */
    public short getShortExtra(String name) {
    	return extrasData != null ? extrasData.getShort(name) : (short)0;
    }
    
    public int getIntExtra(String name) {
    	return extrasData != null ? extrasData.getInt(name) : 0;
    }

	public long getLongExtra(String name) {
		return extrasData != null ? extrasData.getLong(name) : 0l;
	}
    
    public float getFloatExtra(String name) {
    	return extrasData != null ? extrasData.getFloat(name) : 0f;
    }
    
    public double getDoubleExtra(String name) {
    	return extrasData != null ? extrasData.getDouble(name) : 0d;
    }
    
    public String getStringExtra(String name) {
    	return extrasData != null ? extrasData.getString(name) : null;
    }
}
