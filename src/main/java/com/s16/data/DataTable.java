/*
 * Holds a table's name, its content URI and its ordered columns, and turns them into the CREATE
 * TABLE statement AbstractDataProvider runs when the database is created. The add methods and
 * setId return the table so a definition can be chained, e.g. DataTable.newInstance(uri,
 * "notes").addPrimaryKey("_id", "integer", true).addColumn("title", "text").
 */
package com.s16.data;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Definition of one SQLite table served by an AbstractDataProvider. Columns keep the order they
 * are added in; adding a name again replaces its definition in place.
 */
public class DataTable {

    private final Uri mUri;
    private final String mTableName;
    private final Map<String, DataColumn> mColumns = new LinkedHashMap<String, DataColumn>();
    /**
     * Set through setId and returned by getId; nothing in this class reads it.
     */
    private int mId;

    public static DataTable newInstance(Uri contentUri, String tableName) {
        return new DataTable(contentUri, tableName);
    }

    private DataTable(Uri contentUri, String tableName) {
        mUri = Uri.withAppendedPath(contentUri, tableName);
        mTableName = tableName;
    }

    public DataTable addPrimaryKey(String name, String dataType, boolean autoIncrement) {
        mColumns.put(name, new DataColumn(name, dataType, true, autoIncrement));
        return this;
    }

    public DataTable addColumn(String name, String dataType) {
        mColumns.put(name, new DataColumn(name, dataType, false, false));
        return this;
    }

    public DataTable setId(int id) {
        mId = id;
        return this;
    }

    public int getId() {
        return mId;
    }

    public String getTableName() {
        return mTableName;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getUriString() {
        return mUri.toString();
    }

    public String[] getColumnNames() {
        return mColumns.keySet().toArray(new String[mColumns.size()]);
    }

    /**
     * Returns null when the table has no such column.
     */
    public DataColumn getColumn(String name) {
        return mColumns.get(name);
    }

    public String getContentTypeItem() {
        // e.g. vnd.android.cursor.item/vnd.auth.notes for one row; getContentTypeDir gives the
        // matching dir type for a set of rows.
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + mUri.getAuthority() + "." + mTableName;
    }

    public String getContentTypeDir() {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + mUri.getAuthority() + "." + mTableName;
    }

    /**
     * Callable only from this package. For the chained example it yields CREATE TABLE IF NOT
     * EXISTS `notes` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT); IF NOT EXISTS keeps
     * a second run from failing.
     */
    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(mTableName).append("` (");
        String sep = "";
        for (DataColumn column : mColumns.values()) {
            sql.append(sep).append('`').append(column.mName).append("` ").append(column.getActualDataType());
            if (column.mPrimaryKey) {
                sql.append(" PRIMARY KEY");
                if (column.mAutoIncrement) {
                    sql.append(" AUTOINCREMENT");
                }
            }
            // The separator is empty before the first column and ", " before each later one.
            sep = ", ";
        }
        return sql.append(')').toString();
    }

    public static class DataColumn {
        private final String mName;
        private final String mDataType;
        private final boolean mPrimaryKey;
        private final boolean mAutoIncrement;

        DataColumn(String name, String dataType, boolean primaryKey, boolean autoIncrement) {
            mName = name;
            mDataType = dataType;
            mPrimaryKey = primaryKey;
            mAutoIncrement = autoIncrement;
        }

        /**
         * The declared SQL type in upper case, e.g. "INTEGER".
         */
        public String getActualDataType() {
            // Locale.US keeps the result independent of the device locale, where e.g. Turkish
            // casing would give "integer" a dotted capital I.
            return mDataType.toUpperCase(Locale.US);
        }
    }
}
