/*
 * Read-only content provider that serves a country list from a local SQLite table. On creation it
 * opens the database through the nested helper, reads the raw JSON resource of countries and
 * rewrites the table from it. Queries are then routed by the URI matcher, either to the whole
 * table or to one row by id. Insert, update and delete always throw, so the table changes only
 * when the provider is created.
 */
package com.rentera.letstrip.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.rentera.letstrip.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryListProvider extends ContentProvider {

    public static final String DATABASE_NAME = "country_db";
    public static final String SCHEME = "content://";
    public static final String TABLE_NAME = "country";
    public static final String AUTHORITY = "com.rentera.letstrip.CountryListProvider";
    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PHCODE = "phcode";
    public static final String COLUMN_CODE = "code";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY);

    public static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "*", 1);
        sURIMatcher.addURI(AUTHORITY, "*/#", 2);
    }

    public static final String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PHCODE, COLUMN_CODE};

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDatabase;

    /**
     * The schema is at version 1, so onUpgrade runs only if that number is raised.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns are declared with no types or constraints, so SQLite stores each value as
            // inserted and no column is a primary key.
            db.execSQL(String.format("CREATE TABLE %s (%s, %s, %s, %s)", TABLE_NAME,
                    COLUMN_ID, COLUMN_NAME, COLUMN_PHCODE, COLUMN_CODE));
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db,
                final int oldVersion, final int newVersion) {

            // The old rows are dropped, which is acceptable because provider onCreate refills the
            // table from the resource on every start.
            db.execSQL(String.format("DROP TABLE %s", TABLE_NAME));
            onCreate(db);
        }
    }

    /**
     * Opens the database lazily and caches it in mDatabase. It returns null before onCreate has
     * built the helper, or when opening failed, and query and onCreate both check for that.
     */
    protected SQLiteDatabase getDatabase() {
        if (mDatabase == null) {
            if (mDbHelper == null) {
                return null;
            }
            try {
                mDatabase = mDbHelper.getWritableDatabase();
            }
            catch (SQLException e){
                e.printStackTrace();
            }
        }
        return mDatabase;
    }

    @Override
    public boolean onCreate() {
        // The table is filled only on the first onCreate of this provider instance.
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(getContext());

            SQLiteDatabase db = getDatabase();
            if (db == null) {
                return false;
            }

            // The whole resource is copied into memory one byte at a time; an IOException keeps
            // whatever bytes were read before it.
            InputStream inputStream = getContext().getResources().openRawResource(R.raw.country_list);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int i;
            try {
                i = inputStream.read();
                while (i != -1)
                {
                    byteArrayOutputStream.write(i);
                    i = inputStream.read();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Bytes are decoded with the platform default charset.
            String jsonString = byteArrayOutputStream.toString();
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(jsonString)) {
                JSONArray arr = null;
                try {
                    // The resource must be a top-level object holding a "countries" array. If
                    // parsing fails, arr stays null and the rows already in the table are left as
                    // they were.
                    arr = new JSONObject(jsonString).getJSONArray("countries");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (arr != null) {
                    // The database outlives the process and the table has no key, so the rows of
                    // an earlier start are removed before filling.
                    db.delete(TABLE_NAME, null, null);
                    for (i = 0; i < arr.length(); i++) {

                        ContentValues initValues = new ContentValues();
                        // The _id is the array index, so the first country has id 0.
                        initValues.put(COLUMN_ID, i);
                        // A missing key stops the remaining puts, but the row is still inserted;
                        // e.g. an entry without "phcode" stores its name and leaves phcode and
                        // code empty.
                        try {
                            JSONObject country = arr.getJSONObject(i);
                            initValues.put(COLUMN_NAME, country.getString("name"));
                            initValues.put(COLUMN_PHCODE, country.getString("phcode"));
                            initValues.put(COLUMN_CODE, country.getString("code"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        db.insert(TABLE_NAME, null, initValues);
                    }
                }
            }
        }

        // Returns true even when the resource could not be read or parsed.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // Stays null when no database could be opened.
        Cursor cursor = null;

        SQLiteDatabase db = getDatabase();
        if (db != null) {
            int uriType = sURIMatcher.match(uri);
            switch (uriType) {
                case 1: {
                    cursor = db.query(TABLE_NAME, projection, selection, selectionArgs,
                            null, null, sortOrder);
                    break;
                }
                case 2: {
                    // For an item URI the id comes from the last path segment, and the caller's
                    // selection, arguments and sort order are ignored.
                    long cid = ContentUris.parseId(uri);
                    cursor = db.query(TABLE_NAME, projection, COLUMN_ID + " IS ?", new String[]{String.valueOf(cid)},
                            null, null, null);
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown URL: " + uri);
                }
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {

        String type;
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case 1: {
                // For example:
                // vnd.android.cursor.dir/vnd.com.rentera.letstrip.CountryListProvider.country.
                type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME;
                break;
            }
            case 2: {
                type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URL: " + uri);
            }
        }

        return type;
    }

    /**
     * All three write operations throw, so clients can only read.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update not supported");
    }
}
