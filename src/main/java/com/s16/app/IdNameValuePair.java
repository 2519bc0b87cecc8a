/*
 * A mutable record of a long id, a name and a value, stored in the first, second and third fields
 * of Triple and copied into and out of a Parcel field by field. writeToParcel and the Parcel
 * constructor must keep the same order: the long first, then the two strings.
 */
package com.s16.app;

import android.os.Parcel;
import android.os.Parcelable;

public class IdNameValuePair extends Triple<Long, String, String> implements Parcelable {

	public IdNameValuePair(long id, String name, String value) {
		super(id, name, value);
	}

	public IdNameValuePair(String name, String value) {
		super(-1L, name, value);
	}

	public IdNameValuePair(long id) {
		super(id, null, null);
	}

	public IdNameValuePair(Parcel source) {
		first = source.readLong();
		second = source.readString();
		third = source.readString();
	}

	/**
	 * getId unboxes the Long held in first; every constructor here sets first, so it is never left
	 * null by them.
	 */
	public long getId() {
		return first;
	}

	public void setId(long id) {
		this.first = id;
	}

	public String getName() {
		return second;
	}

	public void setName(String name) {
		this.second = name;
	}

	public String getValue() {
		return third;
	}

	public void setValue(String value) {
		this.third = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(first);
		dest.writeString(second);
		dest.writeString(third);
	}

	public static final Parcelable.Creator<IdNameValuePair> CREATOR
	= new Parcelable.Creator<IdNameValuePair>() {
		@Override
		public IdNameValuePair createFromParcel(Parcel in) {
			return new IdNameValuePair(in);
		}

		@Override
		public IdNameValuePair[] newArray(int size) {
			return new IdNameValuePair[size];
		}
	};
}
