/*
 * Adapts a Cursor to RecyclerView: onBindViewHolder moves the cursor to the position and passes it
 * to the subclass's three-argument overload, and view holders are created with a LayoutInflater
 * from the parent's context. changeCursor swaps cursors, moving the DataSetObserver across and
 * closing the old one, and mDataValid gates the item count, ids and binding.
 */
package com.s16.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * RecyclerView adapter over a Cursor; one item per row, item ids from the _id column.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context mContext;
    /**
     * Subclasses can read it, but replacing it through changeCursor is what keeps the observer,
     * mRowIdColumn and mDataValid in step.
     */
    protected Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            // RecyclerView has no separate invalidation notice, so it is told the data changed and
            // getItemCount then returns 0.
            notifyDataSetChanged();
        }
    };

    /**
     * @param autoRequery not used: the list changes only through changeCursor
     */
    public CursorRecyclerViewAdapter(Context context, Cursor cursor, boolean autoRequery) {
        mContext = context;
        changeCursor(cursor);
    }

    public abstract VH onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    /**
     * Binds the row the cursor is moved to.
     */
    public abstract void onBindViewHolder(Context context, VH holder, Cursor cursor);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(mContext, holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // NO_ID is returned when the cursor has no _id column or the position is out of range.
        if (mDataValid && mCursor != null && mRowIdColumn != -1 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Replaces the cursor (null allowed), closes the old one and refreshes the list.
     */
    public void changeCursor(Cursor cursor) {
        // The same cursor again is a no-op, so it is not closed.
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        if (old != null) {
            old.unregisterDataSetObserver(mDataSetObserver);
            old.close();
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = cursor.getColumnIndex(BaseColumns._ID);
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        // Notified in both branches so that a null cursor empties the list.
        notifyDataSetChanged();
    }
}
