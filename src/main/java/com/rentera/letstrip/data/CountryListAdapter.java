/*
 * Each filter run queries CountryListProvider's country table for names beginning with the typed
 * text, sorted by name. The adapter is built with no cursor, so every cursor comes from these
 * filter queries. When a row is picked, its name column becomes the field's text.
 */
package com.rentera.letstrip.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.SimpleCursorAdapter;

/**
 * Country name suggestions from CountryListProvider, matched on the start of the typed name.
 */
public class CountryListAdapter extends SimpleCursorAdapter {

    private static final Uri COUNTRY_URI = Uri.withAppendedPath(CountryListProvider.CONTENT_URI,
            CountryListProvider.TABLE_NAME);

    public CountryListAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line, null,
                new String[] { CountryListProvider.COLUMN_NAME }, new int[] { android.R.id.text1 }, 0);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String selection = null;
        String[] selectionArgs = null;
        // A null constraint queries with no selection, so every country comes back.
        if (constraint != null) {
            selection = CountryListProvider.COLUMN_NAME + " LIKE ?";
            // Example: typing " Mya" is trimmed and becomes the pattern "Mya%", which matches
            // names starting with "Mya".
            selectionArgs = new String[] { constraint.toString().trim() + "%" };
        }
        return mContext.getContentResolver().query(COUNTRY_URI, CountryListProvider.COLUMNS, selection,
                selectionArgs, CountryListProvider.COLUMN_NAME);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // This is the text the field shows after a suggestion is picked.
        return cursor.getString(cursor.getColumnIndex(CountryListProvider.COLUMN_NAME));
    }
}
