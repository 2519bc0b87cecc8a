/*
 * Maps content URIs onto tables of one SQLite database that a subclass describes: getTable picks
 * the DataTable for a URI, and query, insert, bulkInsert, update and delete all run against its
 * table name. The SQLiteOpenHelper built in onCreate creates every listed table on first open, and
 * drops and recreates them on a version change. For an item URI such as notes/7, whereClause and
 * whereArgs put an _id match ahead of the caller's selection. After a write reaches the database,
 * observers of the table's URI are notified (a failed single insert excepted).
 */
package com.s16.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

/**
 * ContentProvider over one SQLite database whose tables are the DataTables of getAllTables().
 * Serves "&lt;table&gt;" and "&lt;table&gt;/#" URIs and the "getCount" and "getId" calls.
 */
public abstract class AbstractDataProvider extends ContentProvider {
    private static final String TAG = AbstractDataProvider.class.getSimpleName();

    /**
     * Created in onCreate, but the database is only opened when getDatabase first asks for it, and
     * that is when the helper's onCreate or onUpgrade runs.
     */
    private SQLiteOpenHelper mOpenHelper;

    protected abstract String getDatabaseName();

    protected abstract int getDatabaseVersion();

    protected abstract Uri getContentUri();

    protected abstract DataTable[] getAllTables();

    protected abstract DataTable getTable(Uri uri);

    protected abstract boolean useDistinct(Uri uri);

    /**
     * Called after the tables are created.
     */
    protected void onCreateHelper(SQLiteDatabase db) {
    }

    /**
     * Called on upgrade after the tables are dropped and before they are created again.
     */
    protected void onUpdateHelper(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Packs two 16-bit halves into one int, low in bits 0-15 and high in bits 16-31; e.g.
     * MAKELPARAM(2, 1) is 0x00010002, and any higher bits of either argument are dropped.
     */
    public static int MAKELPARAM(int low, int high) {
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    public static int LOWORD(int value) {
        return value & 0xFFFF;
    }

    /**
     * Inverse of MAKELPARAM: for 0x00010002, HIWORD gives 1 and LOWORD gives 2.
     */
    public static int HIWORD(int value) {
        return (value >>> 16) & 0xFFFF;
    }

    @Override
    public boolean onCreate() {
        // getAllTables is read inside the helper callbacks when the database is first opened, not
        // here.
        mOpenHelper = new SQLiteOpenHelper(getContext(), getDatabaseName(), null, getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (DataTable table : getAllTables()) {
                    db.execSQL(table.getCreateSql());
                }
                onCreateHelper(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Rows of these tables do not survive a version change; tables missing from
                // getAllTables are left in place.
                for (DataTable table : getAllTables()) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table.getTableName() + "`");
                }
                onUpdateHelper(db, oldVersion, newVersion);
                onCreate(db);
            }
        };
        return true;
    }

    /**
     * Returns null when the database cannot be opened.
     */
    protected SQLiteDatabase getDatabase() {
        // A schema or disk error surfaces here on first use, so query, insert, bulkInsert, update
        // and delete return null or 0 instead of throwing.
        try {
            return mOpenHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG, "Cannot open database " + getDatabaseName(), e);
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DataTable table = getTable(uri);
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table.getTableName());
        builder.setDistinct(useDistinct(uri));
        Cursor cursor = builder.query(db, projection, whereClause(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the URI it was asked for, while writes notify the table URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A negative or missing _id stores a new row with an id assigned by SQLite.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DataTable table = getTable(uri);
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        // Passing _ID as the null-column hack lets an empty ContentValues still insert a row;
        // SQLite returns -1 when the insert fails.
        long id = db.insert(table.getTableName(), BaseColumns._ID, tableValues(values));
        if (id < 0) {
            return null;
        }
        notifyChange(table);
        return ContentUris.withAppendedId(table.getUri(), id);
    }

    /**
     * Rows whose _id already exists are replaced. All rows go in one transaction.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        DataTable table = getTable(uri);
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                // CONFLICT_REPLACE removes an existing row with the same _id or other unique key
                // before inserting; only rows with a non-negative result are counted.
                if (db.insertWithOnConflict(table.getTableName(), BaseColumns._ID, tableValues(row),
                        SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                    count++;
                }
            }
            // Without this call endTransaction rolls back, so an exception on any row discards
            // every row of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(table);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DataTable table = getTable(uri);
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        int count = db.update(table.getTableName(), tableValues(values), whereClause(uri, selection),
                whereArgs(uri, selectionArgs));
        // The table URI is notified even when count is 0.
        notifyChange(table);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DataTable table = getTable(uri);
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        int count = db.delete(table.getTableName(), whereClause(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(table);
        return count;
    }

    /**
     * "getCount" gives int "result", the number of rows; "getId" gives long "result", the _id of
     * the first matching row or 0. arg is the table name, extras may hold "selection" and
     * "selectionArgs".
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        boolean count = "getCount".equals(method);
        if (!count && !"getId".equals(method)) {
            return super.call(method, arg, extras);
        }
        String selection = extras != null ? extras.getString("selection") : null;
        String[] selectionArgs = extras != null ? extras.getStringArray("selectionArgs") : null;
        SQLiteDatabase db = getDatabase();
        Bundle result = new Bundle();
        if (count) {
            // arg is taken as the table name; the long row count is narrowed to int.
            result.putInt("result", (int) DatabaseUtils.queryNumEntries(db, arg, selection, selectionArgs));
        } else {
            // Limit "1" returns at most one row; with no order given it is whichever matching row
            // SQLite yields first, and 0 means none matched.
            Cursor cursor = db.query(arg, new String[] { BaseColumns._ID }, selection, selectionArgs,
                    null, null, null, "1");
            result.putLong("result", cursor.moveToFirst() ? cursor.getLong(0) : 0L);
            cursor.close();
        }
        return result;
    }

    private void notifyChange(DataTable table) {
        getContext().getContentResolver().notifyChange(table.getUri(), null);
    }

    /**
     * The values without a negative _id.
     */
    private static ContentValues tableValues(ContentValues values) {
        // Works on a copy so the caller's values keep their _id; e.g. _id -1 is removed so SQLite
        // assigns the next id, while _id 5 is stored as 5, or replaces row 5 in bulkInsert.
        ContentValues row = new ContentValues(values);
        Long id = row.getAsLong(BaseColumns._ID);
        if (id != null && id < 0) {
            row.remove(BaseColumns._ID);
        }
        return row;
    }

    private static boolean isItemUri(Uri uri) {
        // notes/7 is an item URI; notes, notes/abc and a lone segment 7 are not.
        return uri.getPathSegments().size() > 1 && TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String whereClause(Uri uri, String selection) {
        if (!isItemUri(uri)) {
            return selection;
        }
        // The caller's selection is parenthesised so an OR inside it cannot widen the _id match.
        return TextUtils.isEmpty(selection) ? "`_id` = ?" : "`_id` = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItemUri(uri)) {
            return selectionArgs;
        }
        int n = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[n + 1];
        // The id goes first to match the first placeholder, which whereClause puts ahead of the
        // selection.
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }
}
