/*
 * Holds the cloud settings of an RSS channel (domain, port, path, register procedure and protocol)
 * and carries them across Android parcels. writeToParcel stores the Bundle built by getBundle. The
 * Parcel constructor reads a Bundle and passes it to the Bundle constructor, so the two key lists
 * must match name for name and type for type.
 */
package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * RssCloud
 * 
 */
public class RssCloud implements Parcelable {
	/**
	 * Prefix of every bundle key, for example "RssCloud_port".
	 */
	protected static String TAG = "RssCloud";
	
	public static final Parcelable.Creator<RssCloud> CREATOR =
            new Parcelable.Creator<RssCloud>() {
                public RssCloud createFromParcel(Parcel in) {
                    return new RssCloud(in);
                }

                public RssCloud[] newArray(int size) {
                    return new RssCloud[size];
                }
            };
	
	/**
	 * <b>domain|port|path|registerProcedure|protocol</b><br>
	 * Allows processes to register with a cloud to be notified of updates to the channel, 
	 * implementing a lightweight publish-subscribe protocol for RSS feeds.<br>
	 * It's optional in RSS 0.91 and 0.92<br>
	 * RSS 2.0 only.
	 */
	private String attrDomain;
	/**
	 * Zero until set, and a bundle without the port key also yields zero.
	 */
	private int attrPort;
	private String attrPath;
	private String attrRegisterProcedure;
	private String attrProtocol;
	
	public RssCloud() {
		
	}
	
	public RssCloud(Parcel in) {
		this(in.readBundle());
	}

	/**
	 * Missing string keys give null fields and a missing port gives zero. The port is read with
	 * getInt, so it must be written with putInt as getBundle does, because a value of another type
	 * under that key also reads as zero.
	 */
	public RssCloud(Bundle bundle) {
		this.attrDomain = bundle.getString(TAG + "_domain");
		this.attrPort = bundle.getInt(TAG + "_port");
		this.attrPath = bundle.getString(TAG + "_path");
		this.attrRegisterProcedure = bundle.getString(TAG + "_registerProcedure");
		this.attrProtocol = bundle.getString(TAG + "_protocol");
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
	 * Builds a new bundle on each call.
	 */
	public Bundle getBundle() {
	    Bundle bundle = new Bundle();
        bundle.putString(TAG + "_domain", this.attrDomain);
        bundle.putInt(TAG + "_port", this.attrPort);
        bundle.putString(TAG + "_path", this.attrPath);
        bundle.putString(TAG + "_registerProcedure", this.attrRegisterProcedure);
        bundle.putString(TAG + "_protocol", this.attrProtocol);
        
        return bundle;
	}

	public String getDomain() {
		return attrDomain;
	}

	public void setDomain(String domain) {
		this.attrDomain = domain;
	}

	public int getPort() {
		return attrPort;
	}

	public void setPort(int port) {
		this.attrPort = port;
	}

	public String getPath() {
		return attrPath;
	}

	public void setPath(String path) {
		this.attrPath = path;
	}

	public String getRegisterProcedure() {
		return attrRegisterProcedure;
	}

	public void setRegisterProcedure(String registerProcedure) {
		this.attrRegisterProcedure = registerProcedure;
	}

	public String getProtocol() {
		return attrProtocol;
	}

	public void setProtocol(String protocol) {
		this.attrProtocol = protocol;
	}
	
}
