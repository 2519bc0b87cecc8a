/*
 * Declares the schema and URI routing for a content provider: a fixed set of table definitions
 * under one authority, plus a static block that registers each table with a UriMatcher under four
 * path shapes (whole table, one row by numeric id, distinct, last update) alongside the table-less
 * "any" and "search" paths. The provider callbacks all match the incoming Uri and split the
 * resulting code into a table id and a match kind. The table id selects an entry of TABLES at
 * position id minus one. Static helpers build last-update, any and search URIs and hand out two
 * lists of table names to sync.
 */
package com.rentera.letstrip.data;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.s16.data.AbstractDataProvider;
import com.s16.data.DataTable;

public abstract class DataContents extends AbstractDataProvider implements BaseColumns {

	/**
	 * Handed to the base provider through getDatabaseVersion.
	 */
	public static final int DATABASE_VERSION = 5;
	public static final String DATABASE_NAME = "database";

	public static final String AUTHORITY = "com.rentera.letstrip.MetaContentProvider";
	public static final String SCHEME = "content://";
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY);

	public static final String PATH_ANY = "any";
	public static final String PATH_SEARCH = "search";
	public static final String PATH_DISTINCT = "distinct";
	public static final String PATH_LAST_UPDATE = "lastupdate";

	/**
	 * These kinds sit in the high word of a match code; the shown code compares them with ==
	 * rather than testing them as bit flags. MATCH_ANY doubles as table id 0 for the table-less
	 * paths, which getType checks through LOWORD.
	 */
	public static final int MATCH_ANY = 0;
	public static final int MATCH_SEARCH = 1;
	public static final int MATCH_ALL = 2;
	public static final int MATCH_ID = 4;
	public static final int MATCH_DISTINCT = 8;
	public static final int MATCH_LAST_UPDATE = 16;

	public static final String VIEW_PLACE_ITEMS = "view_placeitems";

	/**
	 * Each chain names the table, adds an INTEGER _ID primary key and then typed columns; every
	 * table declared here ends with an INTEGER updated_date column.
	 */
	public static final DataTable TABLE_CATEGORY = DataTable.newInstance(CONTENT_URI, "category")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("title", "TEXT")
			.addColumn("type", "TEXT").addColumn("updated_date", "INTEGER");

	/**
	 * Place, hotel, restaurant and cruise share this parent shape of coordinates, a grouping id
	 * and cityid; their _item, _images, _rate and _review tables point back through placeid,
	 * hotelid, restaurantid or cruiseid.
	 */
	public static final DataTable TABLE_PLACE = DataTable.newInstance(CONTENT_URI, "place")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("latitude", "FLOAT")
			.addColumn("longitude", "FLOAT").addColumn("categoryid", "INTEGER")
			.addColumn("cityid", "INTEGER").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_PLACE_ITEM = DataTable.newInstance(CONTENT_URI, "place_item")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("placeid", "INTEGER")
			.addColumn("language", "TEXT")
			.addColumn("title", "TEXT").addColumn("subtitle", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("address", "TEXT")
			.addColumn("phoneno", "TEXT").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_PLACE_IMAGES = DataTable.newInstance(CONTENT_URI, "place_images")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("placeid", "INTEGER")
			.addColumn("title", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("imagesize", "TEXT")
			.addColumn("imageurl", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_PLACE_RATE = DataTable.newInstance(CONTENT_URI, "place_rate")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("placeid", "INTEGER")
			.addColumn("numusers", "INTEGER")
			.addColumn("rate", "INTEGER").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_PLACE_REVIEW = DataTable.newInstance(CONTENT_URI, "place_review")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("placeid", "INTEGER")
			.addColumn("userid", "INTEGER")
			.addColumn("rate", "INTEGER")
			.addColumn("reviewtext", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_HOTEL = DataTable.newInstance(CONTENT_URI, "hotel")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("latitude", "FLOAT")
			.addColumn("longitude", "FLOAT").addColumn("categoryid", "INTEGER")
			.addColumn("cityid", "INTEGER").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_HOTEL_ITEM = DataTable.newInstance(CONTENT_URI, "hotel_item")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("hotelid", "INTEGER")
			.addColumn("language", "TEXT")
			.addColumn("title", "TEXT").addColumn("subtitle", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("address", "TEXT")
			.addColumn("phoneno", "TEXT").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_HOTEL_IMAGES = DataTable.newInstance(CONTENT_URI, "hotel_images")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("hotelid", "INTEGER")
			.addColumn("title", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("imagesize", "TEXT")
			.addColumn("imageurl", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_HOTEL_RATE = DataTable.newInstance(CONTENT_URI, "hotel_rate")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("hotelid", "INTEGER")
			.addColumn("numusers", "INTEGER")
			.addColumn("rate", "INTEGER").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_HOTEL_REVIEW = DataTable.newInstance(CONTENT_URI, "hotel_review")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("hotelid", "INTEGER")
			.addColumn("userid", "INTEGER")
			.addColumn("rate", "INTEGER")
			.addColumn("reviewtext", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_RESTAURANT = DataTable.newInstance(CONTENT_URI, "restaurant")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("latitude", "FLOAT")
			.addColumn("longitude", "FLOAT")
			.addColumn("categoryid", "INTEGER")
			.addColumn("cityid", "INTEGER")
			.addColumn("updated_date", "INTEGER");

	/**
	 * Restaurant items carry an extra cuisine column that the other _item tables lack.
	 */
	public static final DataTable TABLE_RESTAURANT_ITEM = DataTable.newInstance(CONTENT_URI, "restaurant_item")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false)
			.addColumn("restaurantid", "INTEGER")
			.addColumn("language", "TEXT")
			.addColumn("title", "TEXT")
			.addColumn("subtitle", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("address", "TEXT")
			.addColumn("cuisine", "TEXT")
			.addColumn("phoneno", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_RESTAURANT_IMAGES = DataTable.newInstance(CONTENT_URI, "restaurant_images")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false)
			.addColumn("restaurantid", "INTEGER")
			.addColumn("title", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("imagesize", "TEXT")
			.addColumn("imageurl", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_RESTAURANT_RATE = DataTable.newInstance(CONTENT_URI, "restaurant_rate")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false)
			.addColumn("restaurantid", "INTEGER")
			.addColumn("numusers", "INTEGER")
			.addColumn("rate", "INTEGER")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_RESTAURANT_REVIEW = DataTable.newInstance(CONTENT_URI, "restaurant_review")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false)
			.addColumn("restaurantid", "INTEGER")
			.addColumn("userid", "INTEGER")
			.addColumn("rate", "INTEGER")
			.addColumn("reviewtext", "TEXT")
			.addColumn("updated_date", "INTEGER");

	/**
	 * Cruise keys its grouping on jettyid where the other parent tables use categoryid.
	 */
	public static final DataTable TABLE_CRUISE = DataTable.newInstance(CONTENT_URI, "cruise")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("latitude", "FLOAT")
			.addColumn("longitude", "FLOAT").addColumn("jettyid", "INTEGER")
			.addColumn("cityid", "INTEGER").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_CRUISE_ITEM = DataTable.newInstance(CONTENT_URI, "cruise_item")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false)
			.addColumn("cruiseid", "INTEGER")
			.addColumn("language", "TEXT")
			.addColumn("title", "TEXT")
			.addColumn("subtitle", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("address", "TEXT")
			.addColumn("phoneno", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_CRUISE_IMAGES = DataTable.newInstance(CONTENT_URI, "cruise_images")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("cruiseid", "INTEGER")
			.addColumn("title", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("imagesize", "TEXT")
			.addColumn("imageurl", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_CRUISE_RATE = DataTable.newInstance(CONTENT_URI, "cruise_rate")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("cruiseid", "INTEGER")
			.addColumn("numusers", "INTEGER")
			.addColumn("rate", "INTEGER").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_CRUISE_REVIEW = DataTable.newInstance(CONTENT_URI, "cruise_review")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false)
			.addColumn("cruiseid", "INTEGER")
			.addColumn("userid", "INTEGER")
			.addColumn("rate", "INTEGER")
			.addColumn("reviewtext", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_REGISTER_USER = DataTable.newInstance(CONTENT_URI, "register_user")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("username", "TEXT")
			.addColumn("emailid", "TEXT").addColumn("password", "TEXT")
			.addColumn("firstname", "TEXT")
			.addColumn("lastname", "TEXT")
			.addColumn("phoneno", "TEXT").addColumn("gender", "INTEGER")
			.addColumn("dob", "INTEGER").addColumn("country", "TEXT")
			.addColumn("city", "TEXT")
			.addColumn("createtype", "INTEGER")
			.addColumn("usertype", "INTEGER")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_USER_IMAGES = DataTable.newInstance(CONTENT_URI, "user_images")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("userid", "INTEGER")
			.addColumn("title", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("refrenceid", "INTEGER")
			.addColumn("imagesize", "TEXT")
			.addColumn("imageurl", "TEXT").addColumn("type", "TEXT")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_CHECKIN = DataTable.newInstance(CONTENT_URI, "checkin")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("userid", "INTEGER")
			.addColumn("type", "TEXT").addColumn("latitude", "FLOAT")
			.addColumn("longitude", "FLOAT")
			.addColumn("refrenceid", "INTEGER").addColumn("title", "TEXT")
			.addColumn("statustext", "TEXT").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_CHECKIN_ITEM = DataTable.newInstance(CONTENT_URI, "checkin_item")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("checkinid", "INTEGER")
			.addColumn("userid", "INTEGER")
			.addColumn("friendid", "INTEGER")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_FAVOURITE = DataTable.newInstance(CONTENT_URI, "favourite")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("userid", "INTEGER")
			.addColumn("type", "TEXT")
			.addColumn("refrenceid", "INTEGER")
			.addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_TRIPPLAN = DataTable.newInstance(CONTENT_URI, "tripplan")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("userid", "INTEGER")
			.addColumn("title", "TEXT").addColumn("description", "TEXT")
			.addColumn("color", "INTEGER").addColumn("updated_date", "INTEGER");

	public static final DataTable TABLE_TRIPPLAN_ITEM = DataTable.newInstance(CONTENT_URI, "tripplan_item")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("tripplanid", "INTEGER")
			.addColumn("type", "TEXT")
			.addColumn("refrenceid", "INTEGER")
			.addColumn("remark", "TEXT")
			.addColumn("updated_date", "INTEGER");
	
	public static final DataTable TABLE_NOTIFICATION = DataTable.newInstance(CONTENT_URI, "user_notification")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("title", "TEXT")
			.addColumn("message", "TEXT")
			.addColumn("refrenceid", "INTEGER")
			.addColumn("type", "TEXT")
			.addColumn("status", "TEXT")
			.addColumn("read", "INTEGER")
			.addColumn("updated_date", "INTEGER");
	
	public static final DataTable TABLE_PROMOTION = DataTable.newInstance(CONTENT_URI, "promotion")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("title", "TEXT")
			.addColumn("color", "TEXT")
			.addColumn("startdate", "INTEGER")
			.addColumn("expireddate", "INTEGER")
			.addColumn("description", "TEXT")
			.addColumn("weburl", "TEXT")
			.addColumn("type", "TEXT")
			.addColumn("refrenceid", "INTEGER")
			.addColumn("promotetype", "TEXT")
			.addColumn("status", "TEXT")
			.addColumn("updated_date", "INTEGER");
	
	
	/**
	 * imagesize is declared INTEGER here, while the place, hotel, restaurant, cruise and user
	 * image tables declare it TEXT.
	 */
	public static final DataTable TABLE_PROMOTION_IMAGES = DataTable.newInstance(CONTENT_URI, "promotion_images")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false)
			.addColumn("promotionid", "INTEGER")
			.addColumn("title", "TEXT")
			.addColumn("imagesize", "INTEGER")
			.addColumn("imageurl", "TEXT")
			.addColumn("type", "TEXT")
			.addColumn("updated_date", "INTEGER");
	
	/**
	 * City text is split into description_en and description_mm columns rather than rows keyed by
	 * a language column as in the _item tables.
	 */
	public static final DataTable TABLE_CITY = DataTable.newInstance(CONTENT_URI, "city")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("title", "TEXT")
			.addColumn("description_en", "TEXT").addColumn("description_mm", "TEXT")
			.addColumn("latitude", "FLOAT").addColumn("longitude", "FLOAT")
			.addColumn("type", "TEXT")
			.addColumn("orderby", "INTEGER")
			.addColumn("updated_date", "INTEGER");
	
	
	public static final DataTable TABLE_FESTIVALS = DataTable.newInstance(CONTENT_URI, "festivals")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("title", "TEXT")
			.addColumn("description", "TEXT")
			.addColumn("feedurl", "TEXT")
			.addColumn("imageurl", "TEXT").addColumn("createddate", "INTEGER")
			.addColumn("orderby", "INTEGER")
			.addColumn("status", "TEXT")
			.addColumn("updated_date", "INTEGER");
	
	public static final DataTable TABLE_APP_DOWNLOAD_INFO = DataTable.newInstance(CONTENT_URI, "app_download_info")
			.addPrimaryKey(BaseColumns._ID, "INTEGER", false).addColumn("title", "TEXT")
			.addColumn("type", "TEXT")
			.addColumn("channel", "TEXT")
			.addColumn("refrenceid", "INTEGER").addColumn("message", "TEXT")
			.addColumn("status", "INTEGER")
			.addColumn("updated_date", "INTEGER");
	
	
	/**
	 * Position in this array fixes each table's id, because the static block assigns n + 1 and
	 * getTable reads TABLES[id - 1]. For example, category is 1, cruise is 2, hotel is 7, place is
	 * 12 and app_download_info is 34, so inserting or reordering entries shifts every later id.
	 */
	public static DataTable[] TABLES = new DataTable[] {
		TABLE_CATEGORY,
		TABLE_CRUISE,
		TABLE_CRUISE_ITEM,
		TABLE_CRUISE_IMAGES,
		TABLE_CRUISE_RATE,
		TABLE_CRUISE_REVIEW,
		TABLE_HOTEL,
		TABLE_HOTEL_ITEM,
		TABLE_HOTEL_IMAGES,
		TABLE_HOTEL_RATE,
		TABLE_HOTEL_REVIEW,
		TABLE_PLACE,
		TABLE_PLACE_ITEM,
		TABLE_PLACE_IMAGES,
		TABLE_PLACE_RATE,
		TABLE_PLACE_REVIEW,
		TABLE_RESTAURANT,
		TABLE_RESTAURANT_ITEM,
		TABLE_RESTAURANT_IMAGES,
		TABLE_RESTAURANT_RATE,
		TABLE_RESTAURANT_REVIEW,
		TABLE_REGISTER_USER,
		TABLE_USER_IMAGES,
		TABLE_CHECKIN,
		TABLE_CHECKIN_ITEM,
		TABLE_FAVOURITE,
		TABLE_TRIPPLAN,
		TABLE_TRIPPLAN_ITEM,
		TABLE_NOTIFICATION,
		TABLE_PROMOTION,
		TABLE_PROMOTION_IMAGES,
		TABLE_CITY,
		TABLE_FESTIVALS,
		TABLE_APP_DOWNLOAD_INFO
	};
	
	
	/**
	 * Holds plain table-name strings rather than DataTable references, so renaming a table means
	 * editing these names too; the array itself is returned by getDefaultSyncTables.
	 */
	private static String[] DEFAULT_SYNCTABLE_NAMES = new String[] {
		"category",
		"promotion",
		"city",
		"festivals",
		"cruise",
		"cruise_item",
		"cruise_rate"
	};
	
	
	/**
	 * Each name here is either a parent table with a cityid column or its _item or _rate child; no
	 * _images or _review tables are listed.
	 */
	private static String[] SYNCTABLE_NAMES_BY_CITY = new String[] {
		"place",
		"place_item",
		"place_rate",
		"hotel",
		"hotel_item",
		"hotel_rate",
		"restaurant",
		"restaurant_item",
		"restaurant_rate"
	};
	

	/**
	 * With NO_MATCH as the root code, match returns -1 for any unregistered path, which the
	 * callbacks below test before decoding.
	 */
	public static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Both table-less paths carry table id 0. getTable must never receive them, because TABLES
		// has no entry at index -1, so getType branches away before calling it.
		sURIMatcher.addURI(AUTHORITY, PATH_ANY, MAKELPARAM(MATCH_ANY, MATCH_ANY));
		sURIMatcher.addURI(AUTHORITY, PATH_SEARCH, MAKELPARAM(MATCH_ANY, MATCH_SEARCH));

		// Each match code packs the 1-based table id in the low word and the match kind in the high word
		for (int n = 0; n < TABLES.length; n++) {
			// setId returns the same table, so the chain both numbers it and keeps a handle;
			// starting at 1 leaves 0 free for the any and search paths.
			final DataTable table = TABLES[n].setId(n + 1);

			sURIMatcher.addURI(AUTHORITY, table.getTableName(), MAKELPARAM(table.getId(), MATCH_ALL));
			sURIMatcher.addURI(AUTHORITY, table.getTableName() + "/#", MAKELPARAM(table.getId(), MATCH_ID));
			sURIMatcher.addURI(AUTHORITY, table.getTableName() + "/" + PATH_DISTINCT,
					MAKELPARAM(table.getId(), MATCH_DISTINCT));
			sURIMatcher.addURI(AUTHORITY, table.getTableName() + "/" + PATH_LAST_UPDATE,
					MAKELPARAM(table.getId(), MATCH_LAST_UPDATE));
		}
	}
	
	
	@Override
	protected String getDatabaseName() {
	    return DATABASE_NAME;
	}
	@Override
	protected int getDatabaseVersion() {
	    return DATABASE_VERSION;
	}

    @Override
    protected Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    protected DataTable[] getAllTables() {
        return TABLES;
    }

    @Override
    protected DataTable getTable(Uri uri) {
        // Matches only the path. For place/distinct, LOWORD gives 12 and the lookup returns
        // TABLES[11], the place table.
        int match = sURIMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return TABLES[LOWORD(match) - 1];
    }

    @Override
    protected boolean useDistinct(Uri uri) {
        int match = sURIMatcher.match(uri);
        return (match != UriMatcher.NO_MATCH) && (HIWORD(match) == MATCH_DISTINCT);
    }
    
    @Override
    public String getType(Uri uri) {
        // Unmatched URIs throw, so callers can't rely on a null result for unsupported paths.
        int match = sURIMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        String type;
        // The "any" and search paths have no table (table id 0), so they take this branch.
        if (LOWORD(match) == MATCH_ANY) {
            // Any and search report the generic directory cursor type because they have no
            // DataTable to supply a table-specific one.
            type = ContentResolver.CURSOR_DIR_BASE_TYPE;
        } else {
            // getTable re-runs the matcher on the same Uri; it can't fail here since the Uri
            // already matched with a nonzero table id.
            DataTable table = getTable(uri);
            // match is reused to hold only the kind from here on.
            match = HIWORD(match);
            // A row by id and the last-update route both describe a single row, so they get the
            // item type; MATCH_ALL and MATCH_DISTINCT fall to the directory type.
            if (match == MATCH_ID || match == MATCH_LAST_UPDATE) {
                type = table.getContentTypeItem();
            } else {
                type = table.getContentTypeDir();
            }
        }
        return type;
    }
    
    /**
     * Returns only the match kind, or -1 when unmatched; the any path gives 0 and the search path
     * gives MATCH_SEARCH (1), with no table id in the result.
     */
    public int getUriType(Uri uri) {
    	int match = sURIMatcher.match(uri);
    	return match != UriMatcher.NO_MATCH ? HIWORD(match) : -1;
    }
	
    
    /**
     * Returns the array field itself, not a copy, so changes by a caller are seen by later
     * callers.
     */
    public static String[] getDefaultSyncTables() {
    	return DEFAULT_SYNCTABLE_NAMES;
    }
    
    public static String[] getSyncTablesByCity() {
    	return SYNCTABLE_NAMES_BY_CITY;
    }
    
	/**
	 * Appends the lastupdate segment to the table's own URI, producing the route the static block
	 * registered for that table, so getType reports the item type for it.
	 */
	public static Uri getLastUpdateUri(DataTable table) {
		return Uri.parse(table.getUriString() + "/" + PATH_LAST_UPDATE);
	}
	
	/**
	 * Returned as a builder so callers can append query parameters; UriMatcher ignores the query,
	 * so such URIs still match the any route.
	 */
	public static Uri.Builder getAnyUriBuilder() {
		return Uri.parse(SCHEME + AUTHORITY + "/" + PATH_ANY).buildUpon();
	}
	
	public static Uri getAnyUri(final String method) {
		Uri.Builder ub = getAnyUriBuilder();
		if (!TextUtils.isEmpty(method)) {
			ub = ub.appendQueryParameter("method", method);
		}
		return ub.build();
	}
	
	public static Uri getSearchUri() {
		// Passing null means no method query parameter is added.
		return getSearchUri(null);
	}
	
	public static Uri getSearchUri(final String method) {
		// Builds the search URI directly instead of through a shared builder helper; the method
		// parameter is handled the same way as in getAnyUri.
		Uri.Builder ub = Uri.parse(SCHEME + AUTHORITY + "/" + PATH_SEARCH).buildUpon();
		if (!TextUtils.isEmpty(method)) {
			ub = ub.appendQueryParameter("method", method);
		}
		return ub.build();
	}
	
}
