/*
 * Downloads a fixed list of seven reference tables from the remote service, one request per table,
 * and stores the rows locally. The run method sets the progress maximum to the table count before
 * queuing any request, so that completion is reached only after every table's response or error.
 * Each row array that comes back is turned into ContentValues and bulk-inserted, and the parsed
 * and skipped rows are counted in the shared sync result.
 */
package com.rentera.letstrip.sync;

import android.content.ContentValues;
import android.content.Context;

import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.helper.ConvertUtils;
import com.s16.data.DataTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSyncRunnable extends SyncRunnable {

    /**
     * Requests are queued in this order, and the array length (seven) is the progress maximum.
     */
    private static DataTable[] TABLES = new DataTable[]{
            DataContents.TABLE_CATEGORY,
            DataContents.TABLE_PROMOTION,
            DataContents.TABLE_CITY,
            DataContents.TABLE_FESTIVALS,
            DataContents.TABLE_CRUISE,
            DataContents.TABLE_CRUISE_ITEM,
            DataContents.TABLE_CRUISE_RATE,
    };

    public MainSyncRunnable(Context context) {
        super(context);
    }

    public MainSyncRunnable(Context context, BroadcastNotifier broadcaster) {
        super(context, broadcaster);
    }

    @Override
    protected void onCompleted(String tag) {
    }

    @Override
    protected void onDataResponse(DataTable table, String method, JSONArray jsonArray) {
        // An empty or missing array saves nothing, but the base listener still counts the table as
        // completed.
        if (jsonArray == null || jsonArray.length() < 1)
            return;

        ContentValues[] values = buildContentValues(table, method, jsonArray);
        saveData(table, values);
    }

    @Override
    public void run() {
        setMaxProgress(TABLES.length);
        for (DataTable table : TABLES) {
            // The table name doubles as the remote method name, and no extra parameters are sent.
            syncTable(table, table.getTableName(), null);
        }
    }

    protected ContentValues[] buildContentValues(DataTable table, String method, JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() < 1)
            return null;

        List<ContentValues> list = new ArrayList<>();
        // For example, with three elements where the second is not an object, two rows are built,
        // numEntries rises by 2 and numSkippedEntries by 1.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = null;
            try {
                json = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {
                ContentValues values = ConvertUtils.jsonObjectToContentValues(table, json);
                list.add(values);

                setEntryCountResult(1);
            } else
                setSkippedEntriesResult(1);
        }

        // Returns an empty array, not null, when every element was skipped.
        ContentValues[] values = new ContentValues[list.size()];
        values = list.toArray(values);
        return values;
    }
}
