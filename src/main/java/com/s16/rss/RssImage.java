/*
 * Holds the four strings of a channel image and converts them to and from a Bundle: getBundle()
 * stores each field under TAG plus a suffix, and the Bundle constructor reads those keys back.
 * writeToParcel and the Parcel constructor only wrap that pair, so a parcel round trip is one
 * bundle written, then read.
 */
package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * RssImage: the channel's image (title, link, description, url).
 */
public class RssImage implements Parcelable {
    /**
     * Prefix of every key, e.g. "RssImage_url". The field is not final, so reassigning it changes
     * the keys on both the write and the read side.
     */
    protected static String TAG = "RssImage";

    public static final Parcelable.Creator<RssImage> CREATOR =
            new Parcelable.Creator<RssImage>() {
                public RssImage createFromParcel(Parcel in) {
                    return new RssImage(in);
                }

                public RssImage[] newArray(int size) {
                    return new RssImage[size];
                }
            };

    private String title;
    private String link;
    private String description;
    private String url;

    public RssImage() {
    }

    public RssImage(Parcel in) {
        this(in.readBundle());
    }

    /**
     * A missing key leaves its field null, so an empty bundle gives an image whose four fields are
     * all null.
     */
    public RssImage(Bundle bundle) {
        this.title = bundle.getString(TAG + "_title");
        this.link = bundle.getString(TAG + "_link");
        this.description = bundle.getString(TAG + "_description");
        this.url = bundle.getString(TAG + "_url");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(getBundle());
    }

    /**
     * The keys must match the ones the Bundle constructor reads. A null field is stored as a null
     * value.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(TAG + "_title", this.title);
        bundle.putString(TAG + "_link", this.link);
        bundle.putString(TAG + "_description", this.description);
        bundle.putString(TAG + "_url", this.url);
        return bundle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
