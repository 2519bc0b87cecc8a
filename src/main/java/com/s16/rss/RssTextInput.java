/*
 * Carries the channel's text input box as four strings and moves them through a Bundle.
 * getBundle() writes each field under TAG plus a suffix, and the Bundle constructor reads the same
 * keys back. Parcelling is built on that pair: writeToParcel writes the bundle, and the Parcel
 * constructor reads it and delegates.
 */
package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * RssTextInput: the channel's text input box (title, link, description, name).
 */
public class RssTextInput implements Parcelable {
    /**
     * Key prefix shared by getBundle and the Bundle constructor, e.g. "RssTextInput_name". It is
     * not final, so changing it changes the keys for both.
     */
    protected static String TAG = "RssTextInput";

    public static final Parcelable.Creator<RssTextInput> CREATOR =
            new Parcelable.Creator<RssTextInput>() {
                public RssTextInput createFromParcel(Parcel in) {
                    return new RssTextInput(in);
                }

                public RssTextInput[] newArray(int size) {
                    return new RssTextInput[size];
                }
            };

    private String title;
    private String link;
    private String description;
    private String name;

    public RssTextInput() {
    }

    /**
     * readBundle() takes no class loader; the bundle holds only strings.
     */
    public RssTextInput(Parcel in) {
        this(in.readBundle());
    }

    /**
     * Any key absent from the bundle leaves its field null.
     */
    public RssTextInput(Bundle bundle) {
        this.title = bundle.getString(TAG + "_title");
        this.link = bundle.getString(TAG + "_link");
        this.description = bundle.getString(TAG + "_description");
        this.name = bundle.getString(TAG + "_name");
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
     * Writes exactly the four keys the Bundle constructor reads. Null fields are stored as null
     * values.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(TAG + "_title", this.title);
        bundle.putString(TAG + "_link", this.link);
        bundle.putString(TAG + "_description", this.description);
        bundle.putString(TAG + "_name", this.name);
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

    public void setName(String name) {
        this.name = name;
    }
}
