package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * RssItem: one item of a feed. The extras (RssExtra) hold the item's unlisted tags.
 */
public class RssItem extends RssExtra implements Parcelable {
    /**
     * Hides RssExtra.TAG, so the item's keys start with "RssItem_".
     */
    protected static String TAG = "RssItem";

    public static final Parcelable.Creator<RssItem> CREATOR =
            new Parcelable.Creator<RssItem>() {
                public RssItem createFromParcel(Parcel in) {
                    return new RssItem(in);
                }

                public RssItem[] newArray(int size) {
                    return new RssItem[size];
                }
            };

    /**
     * The owning feed. It is not parcelled (the feed parcels its items), so it is null on an item
     * read back from a parcel.
     */
    private RssFeed feed;

    private String title;
    private ArrayList<String> links;
    private String description;
    private String author;
    private ArrayList<RssCategory> categories;
    private String comments;
    private RssEnclosure enclosure;
    private RssGuid guid;
    private Date pubDate;
    private RssSource source;

    public RssItem() {
        this.links = new ArrayList<String>();
        this.categories = new ArrayList<RssCategory>();
    }

    /**
     * The bundle is read with this class's loader, so the nested enclosure, guid, source and
     * categories can be rebuilt.
     */
    public RssItem(Parcel in) {
        Bundle bundle = in.readBundle(RssItem.class.getClassLoader());
        this.title = bundle.getString(TAG + "_title");
        this.links = bundle.getStringArrayList(TAG + "_links");
        this.description = bundle.getString(TAG + "_description");
        this.author = bundle.getString(TAG + "_author");
        this.categories = bundle.getParcelableArrayList(TAG + "_categories");
        this.comments = bundle.getString(TAG + "_comments");
        this.enclosure = bundle.getParcelable(TAG + "_enclosure");
        this.guid = bundle.getParcelable(TAG + "_guid");
        this.pubDate = (Date) bundle.getSerializable(TAG + "_pubDate");
        this.source = bundle.getParcelable(TAG + "_source");

        super.setExtras(bundle.getBundle(TAG + "_extrasData"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write exactly the keys that RssItem(Parcel) reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(TAG + "_title", this.title);
        bundle.putStringArrayList(TAG + "_links", this.links);
        bundle.putString(TAG + "_description", this.description);
        bundle.putString(TAG + "_author", this.author);
        bundle.putParcelableArrayList(TAG + "_categories", this.categories);
        bundle.putString(TAG + "_comments", this.comments);
        bundle.putParcelable(TAG + "_enclosure", this.enclosure);
        bundle.putParcelable(TAG + "_guid", this.guid);
        bundle.putSerializable(TAG + "_pubDate", this.pubDate);
        bundle.putParcelable(TAG + "_source", this.source);

        bundle.putBundle(TAG + "_extrasData", super.getExtras());

        dest.writeBundle(bundle);
    }

    public void setFeed(RssFeed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The first link of the item, or null.
     */
    public String getLink() {
        return (links != null && links.size() > 0) ? links.get(0) : null;
    }

    /**
     * An item may carry several link elements (e.g. a namespaced one with its address in an
     * attribute and no text); empty ones are skipped.
     */
    public void putLink(String link) {
        if (!TextUtils.isEmpty(link)) {
            if (links == null) {
                links = new ArrayList<String>();
            }
            links.add(link);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Same as RssFeed.putCategory: the list is created lazily, the same instance is added once.
     */
    public void putCategory(RssCategory category) {
        if (categories == null) {
            categories = new ArrayList<RssCategory>();
        }
        if (!categories.contains(category)) {
            categories.add(category);
        }
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setEnclosure(RssEnclosure enclosure) {
        this.enclosure = enclosure;
    }

    public void setGuid(RssGuid guid) {
        this.guid = guid;
    }

    public Date getPubDate() {
        return pubDate;
    }

    /**
     * Parsed with the feed's shared date format, so the feed must be set first (RssParser does).
     * If parsing fails, the stack trace is printed and the previous date is kept.
     */
    public void setPubDate(String pubDate) {
        try {
            this.pubDate = feed.getDateFormat().parse(pubDate);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setSource(RssSource source) {
        this.source = source;
    }
}
