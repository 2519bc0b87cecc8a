/*
 * Models one RSS channel: its version, text fields, two dates, ttl, categories, cloud, image, text
 * input and list of items, plus the inherited extras. Callers fill it through setters, and the
 * String date setters parse with the feed's own formatter. To cross a parcel, writeToParcel packs
 * the whole feed, nested parcelables included, into a single Bundle, and the Parcel constructor
 * unpacks it, so the keys in those two methods must stay paired.
 */
package com.s16.rss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * RssFeed
 *
 */
public class RssFeed extends RssExtra implements Parcelable {
	/**
	 * Hides RssExtra.TAG, so every key written here starts with "RssFeed".
	 */
	protected static String TAG = "RssFeed";
	
	public static float VERSION_091 = 0.91f;
	public static float VERSION_092 = 0.92f;
	public static float VERSION_20  = 2.0f;
	
	/**
	 * Each feed has its own formatter, as SimpleDateFormat is not thread-safe and feeds may be
	 * parsed on several threads at once. Locale.ENGLISH makes day and month names parse the
	 * same way whatever the device language is.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	
	public static final Parcelable.Creator<RssFeed> CREATOR =
            new Parcelable.Creator<RssFeed>() {
                public RssFeed createFromParcel(Parcel in) {
                    return new RssFeed(in);
                }

                public RssFeed[] newArray(int size) {
                    return new RssFeed[size];
                }
            };
	
	/**
	 * Stays 2.0 unless another version is passed to the constructor or the setter.
	 */
	private float attrVersion;
	
	private String title;
	private String link;
	private String description;
	private Date lastBuildDate;
	private String language;
	
	private String copyright;
	private String docs;
	private String generator;
	private String managingEditor;// The email address for person responsible for editorial content.<br> RSS 2.0 only.
	private String webMaster;// The email address for person responsible for technical issues.<br> RSS 2.0 only.
	private Date pubDate;// the publication date.<br> RSS 2.0 only.
	
	private ArrayList<RssCategory> categories;
	
	private RssCloud cloud;
	private RssImage image;
	private RssTextInput textInput;
	
	/**
	 * Time to live as a whole number, zero until set. setTtl(String) keeps the current value when
	 * the text is empty or not a number.
	 */
	private int ttl;
	
	private ArrayList<RssItem> rssItems;
	
	/**
	 * Creates empty nested objects and lists up front, so a new feed returns non-null values from
	 * getCloud, getImage, getTextInput, getCategory and getRssItems, and addRssItem can add
	 * without a null check.
	 */
	public RssFeed() {
		this.attrVersion = VERSION_20;
		
		this.categories = new ArrayList<RssCategory>();
		this.cloud = new RssCloud();
		this.image = new RssImage();
		this.textInput = new RssTextInput();
		this.rssItems = new ArrayList<RssItem>();
	}
	
	/**
	 * Runs the default setup first and then overrides the version, so new RssFeed(VERSION_092)
	 * gives 0.92.
	 */
	public RssFeed(float version) {
		this();
		this.attrVersion = version;
	}
	
	public RssFeed(Parcel in) {
		// The bundle is read with this class's loader, so the nested categories, cloud, image,
		// text input and items can be rebuilt.
		Bundle bundle = in.readBundle(RssFeed.class.getClassLoader());
		// Each key here must match one written in writeToParcel. A missing key leaves strings and
		// objects null and numbers zero, so a feed built from an unmatched bundle can have null
		// lists.
		this.attrVersion = bundle.getFloat(TAG + "_version");
		this.title = bundle.getString(TAG + "_title");
		this.link = bundle.getString(TAG + "_link");
		this.description = bundle.getString(TAG + "_description");
		// Dates travel as Serializable values and need a cast back.
		this.lastBuildDate = (Date)bundle.getSerializable(TAG + "_lastBuildDate");
		this.language = bundle.getString(TAG + "_language");
		
		this.copyright = bundle.getString(TAG + "_copyright");
		this.docs = bundle.getString(TAG + "_docs");
		this.generator = bundle.getString(TAG + "_generator");
		this.managingEditor = bundle.getString(TAG + "_managingEditor");
		this.webMaster = bundle.getString(TAG + "_webMaster");
		this.pubDate = (Date)bundle.getSerializable(TAG + "_pubDate");

		this.categories = bundle.getParcelableArrayList(TAG + "_categories");
		
		this.cloud = bundle.getParcelable(TAG + "_cloud");
		this.image = bundle.getParcelable(TAG + "_image");
		this.textInput = bundle.getParcelable(TAG + "_textInput");
		
		this.ttl = bundle.getInt(TAG + "_ttl");
		
		this.rssItems = bundle.getParcelableArrayList(TAG + "_rssItems");
		
		// Replaces the extras with the nested bundle, which is null if it was never written.
		super.setExtras(bundle.getBundle(TAG + "_extrasData"));
	}
	
	/* implementation for Parcelable interface */
	@Override
	public int describeContents() {
	    return 0;
	}
	
	/**
	 * Writes the whole feed as one bundle. Categories, cloud, image, text input and items go in as
	 * parcelables, and the extras go in as a nested bundle.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    Bundle bundle = new Bundle();
        bundle.putFloat(TAG + "_version", this.attrVersion);
        bundle.putString(TAG + "_title", this.title);
        bundle.putString(TAG + "_link", this.link);
        bundle.putString(TAG + "_description", this.description);
        bundle.putSerializable(TAG + "_lastBuildDate", this.lastBuildDate);
        bundle.putString(TAG + "_language", this.language);
        
        bundle.putString(TAG + "_copyright", this.copyright);
        bundle.putString(TAG + "_docs", this.docs);
        bundle.putString(TAG + "_generator", this.generator);
        bundle.putString(TAG + "_managingEditor", this.managingEditor);
        bundle.putString(TAG + "_webMaster", this.webMaster);
        bundle.putSerializable(TAG + "_pubDate", this.pubDate);
        
        bundle.putParcelableArrayList(TAG + "_categories", this.categories);
        
        bundle.putParcelable(TAG + "_cloud", this.cloud);
        bundle.putParcelable(TAG + "_image", this.image);
        bundle.putParcelable(TAG + "_textInput", this.textInput);
        
        bundle.putInt(TAG + "_ttl", this.ttl);
        
        bundle.putParcelableArrayList(TAG + "_rssItems", this.rssItems);
        
        // Stores the live extras bundle, which may be null after setExtras(null).
        bundle.putBundle(TAG + "_extrasData", super.getExtras());
        
        dest.writeBundle(bundle);
	}
	
	/**
	 * Package-private, so this feed's items parse dates with the feed's format.
	 */
	SimpleDateFormat getDateFormat() {
		return dateFormat;
	}
	
	/**
	 * Skips null items. The list must be non-null, which holds unless setRssItems was given null
	 * or the feed came from a bundle without items.
	 */
	void addRssItem(RssItem rssItem) {
		if (rssItem != null) {
			this.rssItems.add(rssItem);
		}
	}

	public float getVersion() {
		return attrVersion;
	}

	public void setVersion(float version) {
		this.attrVersion = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getLastBuildDate() {
		return lastBuildDate;
	}

	public void setLastBuildDate(Date lastBuildDate) {
		this.lastBuildDate = lastBuildDate;
	}

	/**
	 * Parses with the pattern "EEE, dd MMM yyyy HH:mm:ss Z". Text that does not match prints the
	 * stack trace and leaves the old value.
	 */
	public void setLastBuildDate(String lastBuildDate) {
		try {
			this.lastBuildDate = getDateFormat().parse(lastBuildDate);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getGenerator() {
		return generator;
	}

	public void setGenerator(String generator) {
		this.generator = generator;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getDocs() {
		return docs;
	}

	public void setDocs(String docs) {
		this.docs = docs;
	}

	public String getManagingEditor() {
		return managingEditor;
	}

	public void setManagingEditor(String managingEditor) {
		this.managingEditor = managingEditor;
	}

	public String getWebMaster() {
		return webMaster;
	}

	public void setWebMaster(String webMaster) {
		this.webMaster = webMaster;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	/**
	 * Follows the same parsing and failure rule as setLastBuildDate(String).
	 */
	public void setPubDate(String pubDate) {
		try {
			this.pubDate = getDateFormat().parse(pubDate);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public RssCloud getCloud() {
		return cloud;
	}

	public void setCloud(RssCloud cloud) {
		this.cloud = cloud;
	}

	public RssImage getImage() {
		return image;
	}

	public void setImage(RssImage image) {
		this.image = image;
	}

	public RssTextInput getTextInput() {
		return textInput;
	}

	public void setTextInput(RssTextInput textInput) {
		this.textInput = textInput;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	/**
	 * Empty or null text, or text that is not an int, leaves the current value. For example, "60"
	 * sets 60, while "1h" is ignored.
	 */
	void setTtl(String ttl) {
		if (!TextUtils.isEmpty(ttl)) {
			try {
				this.ttl = Integer.parseInt(ttl);
			}
			catch (NumberFormatException e) {
			}
		}
	}

	public ArrayList<RssCategory> getCategory() {
		return categories;
	}
	
	/**
	 * Creates the list when it is missing. contains relies on equals, which RssCategory does not
	 * override, so only the very same object is refused twice, and two separate objects with equal
	 * fields are both added.
	 */
	public void putCategory(RssCategory category) {
		if (categories == null) {
			categories = new ArrayList<RssCategory>();
		}
		
		if (!categories.contains(category)) {
			categories.add(category);
		}
	}
	
	public int getRssItemsCount() {
		return rssItems != null ? rssItems.size() : 0;
	}
	
	/**
	 * Returns null for any position outside 0 to size-1 instead of throwing, for example position
	 * 3 on a list of three items.
	 */
	public RssItem getRssItemAt(int position) {
		return (rssItems != null && rssItems.size() > position && position >= 0) ? rssItems.get(position) : null;
	}
	
	/**
	 * Returns the live list, so changes made to it change the feed.
	 */
	public ArrayList<RssItem> getRssItems() {
		return rssItems;
	}
	
	public void setRssItems(ArrayList<RssItem> rssItems) {
		this.rssItems = rssItems;
	}
	
}
