/*
 * Holds one RSS category, with its name and domain attributes and its element text, and carries it
 * across Android parcels. Both directions go through a Bundle. writeToParcel stores what getBundle
 * builds, and the Parcel constructor reads a Bundle back and hands it to the Bundle constructor,
 * so the key names in both places must stay the same.
 */
package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * RssCategory
 */
public class RssCategory implements Parcelable {
	/**
	 * Prefix for every bundle key, giving keys such as "RssCategory_name".
	 */
	protected static String TAG = "RssCategory";
	
	public static final Parcelable.Creator<RssCategory> CREATOR =
            new Parcelable.Creator<RssCategory>() {
                public RssCategory createFromParcel(Parcel in) {
                    return new RssCategory(in);
                }

                public RssCategory[] newArray(int size) {
                    return new RssCategory[size];
                }
            };
	
	/**
	 * <b>name|domain|...</b><br>
     * Identify the RSS feed's Category.<br>
     * There may be multiple categories.<br>
     */
	private String attrName;
	/**
	 * Identify the URI to a domain name describing a categorization or 
	 * classification taxonomy. It's optional in RSS 0.91 and 0.92<br>
	 * RSS 2.0 only.
	 */
	private String attrDomain;
	
	private String text;
	
	public RssCategory() {
		
	}
	
	public RssCategory(Parcel in) {
		this(in.readBundle());
	}
	
	/**
	 * Any key absent from the bundle leaves the matching field null.
	 */
	public RssCategory(Bundle bundle) {
		this.attrName = bundle.getString(TAG + "_name");
		this.attrDomain = bundle.getString(TAG + "_domain");
		this.text = bundle.getString(TAG + "_text");
	}
	
	/* implementation for Parcelable interface */
	@Override
	public int describeContents() {
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeBundle(getBundle());	    
	}
	
	/**
	 * Builds a fresh bundle on each call, and null fields are stored as null values.
	 */
	public Bundle getBundle() {
	    Bundle bundle = new Bundle();
        bundle.putString(TAG + "_name", this.attrName);
        bundle.putString(TAG + "_domain", this.attrDomain);
        bundle.putString(TAG + "_text", this.text);
        
        return bundle;
	}

	public String getName() {
		return attrName;
	}

	public void setName(String name) {
		this.attrName = name;
	}

	public String getDomain() {
		return attrDomain;
	}

	public void setDomain(String domain) {
		this.attrDomain = domain;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
