/*
 * Adapts a Cursor to a list widget: getView moves the cursor to the row and hands it to the
 * subclass's newView and bindView, and getItemId reads the column named in the constructor.
 * changeCursor is the one place the cursor is swapped; it moves a DataSetObserver from the old
 * cursor to the new one, closes the old one, and sets mDataValid, which getCount, getItem,
 * getItemId and getView check first. The Filter feeds the cursor from the FilterQueryProvider back
 * through changeCursor.
 */
package com.s16.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * ListAdapter over a Cursor, like android.widget.CursorAdapter but taking the item ids from a
 * named column. The filter runs the FilterQueryProvider and changes to the cursor it returns.
 */
public abstract class CursorAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final String mRowIdColumnName;
    private Cursor mCursor;
    /**
     * False while there is no cursor or after the cursor reports invalidation; the list then shows
     * no rows.
     */
    private boolean mDataValid;
    /**
     * Index of the id column in the current cursor, or -1 when the cursor is null or lacks that
     * column.
     */
    private int mRowIdColumn;
    private FilterQueryProvider mFilterQueryProvider;
    private Filter mFilter;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    };

    /**
     * @param rowIdColumn the column getItemId reads
     * @param autoRequery not used: the list changes only through changeCursor
     */
    public CursorAdapter(Context context, Cursor c, String rowIdColumn, boolean autoRequery) {
        mContext = context;
        mRowIdColumnName = rowIdColumn;
        changeCursor(c);
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    @Override
    public int getCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * The cursor moved to position.
     */
    @Override
    public Object getItem(int position) {
        // The returned object is the shared cursor, so it points at this row only until the cursor
        // is moved again.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when the id column is missing or the position is out of range.
        if (mDataValid && mCursor != null && mRowIdColumn != -1 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // A recycled convertView is rebound without calling newView.
        View view = convertView != null ? convertView : newView(mContext, mCursor, parent);
        bindView(view, mContext, mCursor);
        return view;
    }

    /**
     * Replaces the cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        // Handing in the current cursor again does nothing, so it is neither closed nor registered
        // twice; this is the path taken when the filter has no query provider.
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        if (old != null) {
            old.unregisterDataSetObserver(mDataSetObserver);
            // The old cursor is closed here, so callers must not keep using it after passing in a
            // new one.
            old.close();
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = cursor.getColumnIndex(mRowIdColumnName);
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    }

    /**
     * Closes the cursor.
     */
    public void close() {
        changeCursor(null);
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        mFilterQueryProvider = filterQueryProvider;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the Filter's worker thread; with no provider the current cursor is
                    // returned unchanged.
                    Cursor cursor = mFilterQueryProvider != null
                            ? mFilterQueryProvider.runQuery(constraint) : mCursor;
                    FilterResults results = new FilterResults();
                    results.values = cursor;
                    results.count = cursor != null ? cursor.getCount() : 0;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; a null result keeps the current cursor.
                    if (results.values != null) {
                        changeCursor((Cursor) results.values);
                    }
                }
            };
        }
        return mFilter;
    }
}
