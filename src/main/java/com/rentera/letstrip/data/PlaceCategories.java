/*
 * Keeps the category table in memory and serves it as one shared, read-only cursor. The first
 * getInstance call queries the table through the content resolver, copies each row into an
 * ItemData triple and closes the query cursor; later calls return the same object without querying
 * again. Moving the cursor selects an array element, and the getters answer by fixed index: 0 for
 * the id, 1 for the title, 2 for the type. Every other index and every other numeric type returns
 * 0 or null.
 */
package com.rentera.letstrip.data;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;

import com.s16.app.Triple;

public class PlaceCategories extends AbstractCursor {
    protected Context mContext;

    /**
     * Created on first use and kept afterwards, so the Context passed on that first call is the
     * one every later caller shares.
     */
    private static PlaceCategories INSTANCE = null;
    private ItemData mCurrentItem;
    private ItemData[] mDataArray;

    public static PlaceCategories getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PlaceCategories(context);
        }

        return INSTANCE;
    }

    private PlaceCategories(Context context) {
        super();

        mContext = context;
        initialize();
    }

    protected Context getContext() {
        return mContext;
    }

    private void initialize() {
        // An empty query result leaves mDataArray null, and getCount then reports 0.
        if (mDataArray == null || mDataArray.length == 0) {
            Cursor cursor = getContext().getContentResolver().query(DataContents.TABLE_CATEGORY.getUri(), null, null, null, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    mDataArray = new ItemData[cursor.getCount()];
                    for(int i=0;i<cursor.getCount();i++) {
                        if(cursor.moveToPosition(i)) {
                            mDataArray[i] = ItemData.fromCursor(cursor);
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    @Override
    public int getCount() {
        return mDataArray != null ? mDataArray.length : 0;
    }

    @Override
    public String[] getColumnNames() {
        // The names come from the table definition, but the getters below answer by fixed index,
        // not by these names.
        return DataContents.TABLE_CATEGORY.getColumnNames();
    }

    @Override
    public String getString(int i) {
        if(mCurrentItem != null) {
            if(i == 1) return mCurrentItem.getTitle();
            else if(i == 2) return mCurrentItem.getType();
        }

        return null;
    }

    @Override
    public short getShort(int i) {
        return 0;
    }

    @Override
    public int getInt(int i) {
        return 0;
    }

    @Override
    public long getLong(int i) {
        if(i == 0 && mCurrentItem != null) {
            return mCurrentItem.getId();
        }

        return 0;
    }

    @Override
    public float getFloat(int i) {
        return 0;
    }

    @Override
    public double getDouble(int i) {
        return 0;
    }

    @Override
    public boolean isNull(int i) {
        // No value is ever reported as NULL; a missing title or type still comes back from
        // getString as null.
        return false;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        boolean moved = false;
        if(mDataArray != null) {
            // AbstractCursor treats a false return as a failed move. Staying at the same position
            // still loads the item when none is current yet.
            if(oldPosition != newPosition || mCurrentItem == null) {
                mCurrentItem = mDataArray[newPosition];
                moved = true;
            }
        }
        return moved;
    }

    public static class ItemData extends Triple<Long, String, String> {
        public ItemData(long id, String title, String type) {
            super(id, title, type);
        }

        public long getId() {
            return first();
        }

        public String getTitle() {
            return second();
        }

        public String getType() {
            return third();
        }

        public static ItemData fromCursor(Cursor cursor) {
            ItemData item = null;

            if(cursor != null) {
                // Missing columns leave the id at -1 and the title or type null; a null cursor
                // gives a null item.
                long id = -1;
                String title = null, type = null;
                int colIdx;
                colIdx = cursor.getColumnIndex("_id");
                if(colIdx != -1) {
                    id = cursor.getLong(colIdx);
                }
                colIdx = cursor.getColumnIndex("title");
                if(colIdx != -1) {
                    title = cursor.getString(colIdx);
                }
                colIdx = cursor.getColumnIndex("type");
                if(colIdx != -1) {
                    type = cursor.getString(colIdx);
                }

                item = new ItemData(id, title, type);
            }

            return item;
        }
    }
}
