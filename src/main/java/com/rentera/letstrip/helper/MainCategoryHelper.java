/*
 * Loads every category row once, when the singleton is first created, into an in-memory map of
 * Bundles keyed by row id. Later lookups are answered from that map. isEnabled builds a type key
 * from a cached bundle and checks the download-info table for a given city. It answers true unless
 * a first matching row has a status other than 1.
 */
package com.rentera.letstrip.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.rentera.letstrip.data.DataContents;

import java.util.HashMap;
import java.util.Map;

public class MainCategoryHelper {
	/**
	 * Created lazily by getInstance; the Context passed on that first call is the one used for all
	 * later queries.
	 */
	private static MainCategoryHelper INSTANCE;
	private final Context mContext;
	/**
	 * Maps a category row id to a Bundle with the keys categoryId, category, title and
	 * categoryType; it is filled during construction.
	 */
	private Map<Long, Bundle> mDataMap;

	public static MainCategoryHelper getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new MainCategoryHelper(context);
		}
		return INSTANCE;
	}

	private MainCategoryHelper(Context context) {
		mContext = context;
		mDataMap = new HashMap<Long, Bundle>();
		initialize();
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Rows without an _id column are skipped, while a missing title or type column just leaves
	 * those keys out of that row's bundle.
	 */
	private void initialize() {

		Uri uri = DataContents.TABLE_CATEGORY.getUri();
		Cursor cursor = getContext().getContentResolver().query(uri, null, null,
				null, null);
		if (cursor != null) {

			long categoryId;
			String category;
			String title;
			String type;

			if (cursor.moveToFirst()) {

				for (int i = 0; i < cursor.getCount(); i++) {
					if (cursor.moveToPosition(i)) {
						int columnIndex = cursor
								.getColumnIndex("_id");
						if (columnIndex != -1) {
							categoryId = cursor.getLong(columnIndex);
							Bundle bundle = new Bundle();
							bundle.putLong("categoryId",
									categoryId);
							columnIndex = cursor
									.getColumnIndex("title");
							if (columnIndex != -1) {
								bundle.putLong("categoryId",
										categoryId);
								// The title defaults to the category name, so "Pagoda" stays
								// "Pagoda" while "Hotel" becomes "Hotels".
								category = cursor.getString(columnIndex);
								bundle.putString("category",
										category);
								// Some categories are shown with a plural title
								if("Hotel".equals(category)){
									title = "Hotels";
									bundle.putString("title", title);
								}else if("Restaurant".equals(category)){
									title = "Restaurants";
									bundle.putString("title", title);
								}else if("Cruise".equals(category)){
									title = "Cruises";
									bundle.putString("title", title);
								}else{
									title = category;
									bundle.putString("title", title);
								}
							}
							columnIndex = cursor
									.getColumnIndex("type");
							if (columnIndex != -1) {
								type = cursor.getString(columnIndex);
								bundle.putString("categoryType",
										type);
							}
							// A repeated _id replaces the bundle stored earlier.
							mDataMap.put(categoryId, bundle);
						}
					}
				}
			}
			cursor.close();
		}
	}

	/**
	 * Unknown ids get Bundle.EMPTY instead of null, so isEnabled can read it and find no category.
	 */
	public Bundle get(long categoryId) {
		Bundle bundle = Bundle.EMPTY;
		Long id = Long.valueOf(categoryId);
		if (mDataMap.containsKey(id)) {
			bundle = mDataMap.get(id);
		}
		return bundle;
	}

	public static final long ID_PAGODA = 1;
	public static final long ID_HOTEL = 3;
	public static final long ID_RESTAURANT = 6;
	public static final long ID_TO_PHOTOGRAPH = 7;
	public static final long ID_ATTRACTION = 8;
	public static final long ID_CRUISE = 9;
	public static final long ID_JETTY = 10;
	
	/**
	 * If the category is unknown or empty, this returns true without a query. With category type
	 * "x", id 3 and city 12, it looks for type "x_3", channel "citydata" and refrenceid "12".
	 */
	public boolean isEnabled(long categoryId, long cityId) {
		boolean enabled = true;
		Bundle bundle = get(categoryId);
		String category = bundle.getString("category");
		if (!TextUtils.isEmpty(category)) {
			long id = bundle.getLong("categoryId");
			String categoryType = bundle
					.getString("categoryType");
			categoryType = categoryType + "_" + id;
			String selection = "`type` IS ? AND `channel` IS ? AND `refrenceid` IS ?";
			String[] selectionArgs = new String[] { categoryType, "citydata",
					String.valueOf(cityId) };
			Cursor cursor = getContext().getContentResolver().query(
					DataContents.TABLE_APP_DOWNLOAD_INFO.getUri(), null,
					selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// If no row matches or the status column is absent, enabled stays true.
					int columnIndex = cursor
							.getColumnIndex("status");
					if (columnIndex != -1) {
						int status = cursor.getInt(columnIndex);
						if (status == 1) {
							enabled = true;
						} else {
							enabled = false;
						}
					}
				}
				cursor.close();
			}
		}
		return enabled;
	}
}
