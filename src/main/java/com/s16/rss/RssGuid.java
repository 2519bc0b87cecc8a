/*
 * Holds an RSS guid, meaning its text and whether that text is a permanent link. It carries the
 * guid across Android parcels through a Bundle that getBundle builds and the Bundle constructor
 * reads back.
 */
package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * RssGuid
 * 
 */
public class RssGuid implements Parcelable {
	/**
	 * Prefix of each bundle key, as in "RssGuid_text".
	 */
	protected static String TAG = "RssGuid";
	
	public static final Parcelable.Creator<RssGuid> CREATOR =
            new Parcelable.Creator<RssGuid>() {
                public RssGuid createFromParcel(Parcel in) {
                    return new RssGuid(in);
                }

                public RssGuid[] newArray(int size) {
                    return new RssGuid[size];
                }
            };
	
	/**
	 * Whether the guid text is a permanent link.
	 */
	private boolean attrIsPermaLink;
	
	private String text;
	
	public RssGuid() {
		
	}
	
	public RssGuid(Parcel in) {
		this(in.readBundle());
	}
	
	/**
	 * A missing isPermaLink key reads as false, and a missing text key reads as null.
	 */
	public RssGuid(Bundle bundle) {
		this.attrIsPermaLink = bundle.getBoolean(TAG + "_isPermaLink");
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
	 * Writes the flag with putBoolean, which the constructor reads back with getBoolean.
	 */
	public Bundle getBundle() {
	    Bundle bundle = new Bundle();
        bundle.putBoolean(TAG + "_isPermaLink", this.attrIsPermaLink);
        bundle.putString(TAG + "_text", this.text);
        
        return bundle;
	}

	public boolean isPermaLink() {
		return attrIsPermaLink;
	}

	public void setPermaLink(boolean isPermaLink) {
		this.attrIsPermaLink = isPermaLink;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
}
