/*
 * Holds an RSS enclosure (its url, its length in bytes, its type and the element text) and carries
 * it across Android parcels. The Parcel constructor and writeToParcel both go through a Bundle,
 * which getBundle builds and the Bundle constructor reads back, so their keys must agree.
 */
package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * RssEnclosure
 *
 */
public class RssEnclosure implements Parcelable {
	/**
	 * Prefix of each bundle key, as in "RssEnclosure_length".
	 */
	protected static String TAG = "RssEnclosure";
	
	public static final Parcelable.Creator<RssEnclosure> CREATOR =
            new Parcelable.Creator<RssEnclosure>() {
                public RssEnclosure createFromParcel(Parcel in) {
                    return new RssEnclosure(in);
                }

                public RssEnclosure[] newArray(int size) {
                    return new RssEnclosure[size];
                }
            };
	
	/**
	 * <b>url</b> says where the enclosure is located, 
	 * <b>length</b> says how big it is in bytes, 
	 * <b>type</b> says what its type is, a standard MIME type.<br>
	 * (<b>url|length|type</b>)
	 */
	private String attrUrl;
	/**
	 * Stored as a long, so a size above about 2 GB still fits, and it is zero until set.
	 */
	private long attrLength;
	private String attrType;
	
	private String text;
	
	public RssEnclosure() {
		
	}
	
	public RssEnclosure(Parcel in) {
		this(in.readBundle());
	}
	
	/**
	 * Absent keys leave the strings null and the length zero. The length is read with getLong to
	 * match the putLong in getBundle.
	 */
	public RssEnclosure(Bundle bundle) {
		this.attrUrl = bundle.getString(TAG + "_url");
		this.attrLength = bundle.getLong(TAG + "_length");
		this.attrType = bundle.getString(TAG + "_type");
		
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
	 * Builds a new bundle on every call.
	 */
	public Bundle getBundle() {
	    Bundle bundle = new Bundle();
        bundle.putString(TAG + "_url", this.attrUrl);
        bundle.putLong(TAG + "_length", this.attrLength);
        bundle.putString(TAG + "_type", this.attrType);
        bundle.putString(TAG + "_text", this.text);
        
        return bundle;
	}

	public String getUrl() {
		return attrUrl;
	}

	public void setUrl(String url) {
		this.attrUrl = url;
	}

	public long getLength() {
		return attrLength;
	}

	public void setLength(long length) {
		this.attrLength = length;
	}

	public String getType() {
		return attrType;
	}

	public void setType(String type) {
		this.attrType = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
