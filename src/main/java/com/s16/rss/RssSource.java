/*
 * Holds a URL attribute and text content, and the parser fills both from a source element inside
 * an item. It implements Parcelable by writing both values into one Bundle and reading them back
 * with the same keys.
 */
package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class RssSource implements Parcelable {

  /**
   * Prefix for the Bundle keys, giving keys such as "RssSource_url" and "RssSource_text".
   */
  protected static String TAG = "RssSource";

  private String attrUrl;

  private String text;

  public RssSource() {
  }

  /**
   * Reads the single Bundle that writeToParcel writes.
   */
  public RssSource(Parcel src) {
    this(src.readBundle());
  }

  /**
   * Missing keys leave the fields null.
   */
  public RssSource(Bundle b) {
    attrUrl = b.getString(TAG + "_url");
    text = b.getString(TAG + "_text");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBundle(getBundle());
  }

  public Bundle getBundle() {
    Bundle b = new Bundle();
    b.putString(TAG + "_url", attrUrl);
    b.putString(TAG + "_text", text);
    return b;
  }

  /**
   * Creator used by the platform to rebuild instances from a Parcel.
   */
  public static final Creator<RssSource> CREATOR = new Creator<RssSource>() {
    @Override
    public RssSource createFromParcel(Parcel src) {
      return new RssSource(src);
    }

    @Override
    public RssSource[] newArray(int size) {
      return new RssSource[size];
    }
  };

  public String getUrl() {
    return attrUrl;
  }

  public void setUrl(String url) {
    this.attrUrl = url;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

}
