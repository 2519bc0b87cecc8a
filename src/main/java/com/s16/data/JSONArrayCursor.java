/*
 * Exposes a JSONArray through the Cursor interface: getCount is the array length, the column list
 * is collected once in the constructor, and every getter looks up the current row's value by
 * column name through getValue. The typed getters convert as needed, so a number stored as text or
 * a boolean can be read as a number, and getString turns any value into text. toString and respond
 * hand the raw rows back as JSON text under "d".
 */
package com.s16.data;

import android.database.AbstractCursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only cursor over a JSONArray of JSONObject rows. The columns are all keys of all rows, in
 * the order they are first seen. Numbers sent as strings are read as numbers and vice versa.
 */
public class JSONArrayCursor extends AbstractCursor {

    private final JSONArray mRows;
    private final String[] mColumnNames;

    public JSONArrayCursor(JSONArray rows) {
        mRows = rows;
        List<String> names = new ArrayList<String>();
        // Entries that are not objects are skipped here but still count as rows in getCount, and
        // every column of such a row reads as null.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keeps first-seen order; a key found in several rows becomes a single column.
                if (!names.contains(key)) {
                    names.add(key);
                }
            }
        }
        mColumnNames = names.toArray(new String[names.size()]);
    }

    @Override
    public int getCount() {
        return mRows.length();
    }

    @Override
    public String[] getColumnNames() {
        return mColumnNames;
    }

    private Object getValue(int column) {
        // checkPosition throws when the cursor is before the first row or after the last.
        checkPosition();
        JSONObject row = mRows.optJSONObject(mPos);
        Object value = row != null ? row.opt(mColumnNames[column]) : null;
        // JSONObject.NULL and a key missing from this row both read as null.
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public String getString(int column) {
        Object value = getValue(column);
        return value != null ? value.toString() : null;
    }

    @Override
    public long getLong(int column) {
        Object value = getValue(column);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value != null) {
            String text = value.toString().trim();
            try {
                // e.g. "42" gives 42, "3.9" fails here and becomes 3 through parseDouble, and
                // "abc" gives 0.
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return (long) parseDouble(text);
            }
        }
        return 0;
    }

    @Override
    public double getDouble(int column) {
        Object value = getValue(column);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value != null ? parseDouble(value.toString().trim()) : 0;
    }

    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getInt(int column) {
        // Narrowing keeps the low 32 bits, so a long outside the int range wraps.
        return (int) getLong(column);
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public boolean isNull(int column) {
        return getValue(column) == null;
    }

    @Override
    public int getType(int column) {
        Object value = getValue(column);
        if (value == null) {
            return FIELD_TYPE_NULL;
        }
        // Other numbers, such as Double, report FLOAT; nested objects and arrays fall through to
        // STRING.
        if (value instanceof Integer || value instanceof Long || value instanceof Boolean) {
            return FIELD_TYPE_INTEGER;
        }
        if (value instanceof Number) {
            return FIELD_TYPE_FLOAT;
        }
        return FIELD_TYPE_STRING;
    }

    /**
     * The rows wrapped as {"d":[...]}.
     */
    @Override
    public String toString() {
        return "{\"d\":" + mRows.toString() + "}";
    }

    /**
     * Returns a Bundle whose "d" is the text of toString(), so it can be read through a
     * CursorWrapper.
     */
    @Override
    public Bundle respond(Bundle extras) {
        Bundle result = new Bundle();
        result.putString("d", toString());
        return result;
    }
}
