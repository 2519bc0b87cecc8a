/*
 * Base for sync jobs that post one JSON request per table through a Volley queue and hand the
 * returned rows to the subclass's onDataResponse. Each request sends the remote method name and
 * the table's last-updated timestamp, plus any extra fields. Every response or error calls
 * notifyCompleteProgress, which counts completions against the maximum progress. When the count
 * reaches that maximum, it stops the queue and calls onCompleted. Counters go into a SyncResult
 * taken from the BroadcastNotifier, so the notifier and this runnable share one result object.
 * setMaxProgress must be called before any syncTable call, because isCompleted compares the
 * progress count to the maximum.
 */
package com.rentera.letstrip.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.rentera.letstrip.data.DataContents;
import com.s16.data.DataTable;
import com.s16.volley.MapJsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncRunnable extends ContextWrapper implements Runnable {
    protected static final String TAG = SyncRunnable.class.getSimpleName();

    /**
     * Receives the start and complete progress notices, and also supplies the SyncResult kept in
     * the field below.
     */
    private final BroadcastNotifier mBroadcaster;
    private final SyncResult mSyncResult;
    private int mMaxProgress;
    private int mProgress;
    private Bundle mArguments;

    /**
     * One queue per instance; it is stopped once all expected completions have arrived.
     */
    private RequestQueue mRequestQueue;

    public SyncRunnable(Context context) {
        super(context);
        mBroadcaster = new BroadcastNotifier(context);
        mSyncResult = mBroadcaster.getSyncResult();
        mMaxProgress = 0;
        mProgress = 0;
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public SyncRunnable(Context context, BroadcastNotifier broadcaster) {
        super(context);
        mBroadcaster = broadcaster;
        mSyncResult = mBroadcaster.getSyncResult();
        mMaxProgress = 0;
        mProgress = 0;
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public void setArguments(Bundle arguments) {
        mArguments = arguments;
    }

    protected Bundle getArguments() {
        return mArguments;
    }

    protected Context getContext() {
        return getBaseContext();
    }

    /**
     * With both values at zero this is already true, so the maximum has to be set before progress
     * is counted.
     */
    public boolean isCompleted() {
        return mProgress >= mMaxProgress;
    }

    protected void notifyStartProgress(String tag, Bundle args) {
        synchronized (this) {
            if (mBroadcaster != null)
                mBroadcaster.notifyProgress(Constants.STATE_ACTION_PROGRESS_START, tag, args);
        }
    }

    protected void notifyCompleteProgress(String tag, Bundle args) {
        synchronized (this) {
            if (mBroadcaster != null)
                mBroadcaster.notifyProgress(Constants.STATE_ACTION_PROGRESS_COMPLETE, tag, args);

            // The lock keeps the increment and the completion check together. For example, with a
            // maximum of 3, the third call makes progress 3, sets moreRecordsToGet to false, stops
            // the queue and calls onCompleted.
            mProgress++;

            if (mSyncResult != null)
                mSyncResult.moreRecordsToGet = !isCompleted();

            if (isCompleted()) {
                mRequestQueue.stop();
                onCompleted(tag);
            }
        }
    }

    protected void broadcastIntentWithState(int step, Bundle args) {
        synchronized (this) {
            if (mBroadcaster != null)
                mBroadcaster.broadcastIntentWithState(step, args);
        }
    }

    protected void setReadErrorResult() {
        synchronized (this) {
            if (mSyncResult != null)
                mSyncResult.stats.numParseExceptions++;
        }
    }

    protected void setRemoteErrorResult() {
        synchronized (this) {
            if (mSyncResult != null)
                mSyncResult.stats.numIoExceptions++;
        }
    }

    protected void setEntryCountResult(int count) {
        synchronized (this) {
            if (mSyncResult != null)
                mSyncResult.stats.numEntries += count;
        }
    }

    protected void setSkippedEntriesResult(int count) {
        synchronized (this) {
            if (mSyncResult != null)
                mSyncResult.stats.numSkippedEntries += count;
        }
    }

    protected void setInsertCountResult(int count) {
        synchronized (this) {
            if (mSyncResult != null)
                mSyncResult.stats.numInserts += count;
        }
    }

    public int getCurrentProgress() {
        return mProgress;
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    /**
     * Loops because wait can return early. For numSecs 2 the deadline is 2000 ms ahead.
     * Math.max(1, ...) keeps the timeout positive, since wait(0) would block until notified.
     */
    protected void waitFor(long numSecs) {
        long endTime = System.currentTimeMillis() + (1000l * numSecs);

        while (System.currentTimeMillis() < endTime) {
            synchronized (this) {
                try {
                    wait(Math.max(1, endTime - System.currentTimeMillis()));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns 0 when the cursor is null or empty, and that 0 is then sent as the modified-date
     * filter.
     */
    protected long getLastUpdatedDate(DataTable table) {
        long retVal = 0l;
        Uri uri = DataContents.getLastUpdateUri(table);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("updated_date");
                retVal = cursor.getLong(columnIndex);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Adds the package signature as the "sig" query parameter of the service URL.
     */
    protected Uri buildUri(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("sig", Common.getPackageSignature(getContext()));
        return builder.build();
    }

    protected abstract void onCompleted(String tag);

    protected abstract void onDataResponse(final DataTable table, final String method, final JSONArray jsonArray);

    protected void syncTable(final DataTable table, final String method, Map<String, String> extras) {
        notifyStartProgress(table.getTableName(), mArguments);

        Log.i(TAG, "syncTable, table=" + table.getTableName());

        long updatedDate = getLastUpdatedDate(table);

        // Extras are copied after the two reserved keys, so an extra named "__method" or
        // "__modified_date" overrides them.
        Map<String, String> entities = new HashMap<String, String>();
        entities.put("__method", method);
        entities.put("__modified_date", String.valueOf(updatedDate));
        if (extras != null) {
            for (String key : extras.keySet()) {
                entities.put(key, extras.get(key));
            }
        }

        Uri uri = buildUri(Constants.HTTP_SERVICE_URL);
        MapJsonRequest request = new MapJsonRequest(Request.Method.POST, uri.toString(), entities,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            JSONArray array = null;
                            JSONObject result = null;
                            // the payload under "d" is either a row array or a result object
                            if (response.has("d")) {
                                try {
                                    // getJSONArray throws when "d" holds an object, which leaves
                                    // array null so the object read below is tried.
                                    array = response.getJSONArray("d");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (array == null) {
                                    try {
                                        result = response.getJSONObject("d");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // A row array takes precedence; a result object is only examined when
                            // "d" was not an array.
                            if (array != null) {
                                Log.v(TAG, "syncTable.ArrayLength : " + array.length());
                                onDataResponse(table, method, array);
                            } else if (result != null && result.has("Result")) {
                                try {
                                    String res = result.getString("Result");

                                    // Any "Result" value is logged and counted as a parse error
                                    // rather than as data.
                                    if (res != null) {
                                        setReadErrorResult();
                                        Log.e(TAG, "Table " + table.getTableName() + " is " + res + ".");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    setReadErrorResult();
                                }
                            }
                        }
                        // Runs for every successful HTTP response, even a null or unrecognized
                        // one, so each request advances progress exactly once.
                        notifyCompleteProgress("Table " + table.getTableName() + " sync completed.", mArguments);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path counts an I/O exception and still advances progress, so
                        // one failed table does not block completion.
                        setRemoteErrorResult();
                        notifyCompleteProgress("Read Error on " + table.getTableName() + ".", mArguments);

                        error.printStackTrace();
                    }
                }
        );

        mRequestQueue.add(request);
    }

    /**
     * Deletes the matching rows before inserting the new ones, and only does so when there are
     * values to insert.
     */
    protected void saveData(DataTable table, ContentValues[] values, String selection,
                            String[] selectionArgs) {
        if (values != null && table != null) {
            int delCount = getContentResolver().delete(table.getUri(), selection, selectionArgs);
            Log.v(TAG, "Delete - " + table.getTableName() + ", deleted count = " + delCount);
            saveData(table, values);
        }
    }

    protected void saveData(DataTable table, ContentValues[] values) {
        if (values != null && table != null) {
            int insertCount = getContentResolver().bulkInsert(table.getUri(), values);

            Log.v(TAG, "Inserted to - " + table.getTableName()
                    + ", count = " + values.length
                    + ", inserted count = " + insertCount);

            // Counts the number the provider reports as inserted, not the number of values passed
            // in.
            setInsertCountResult(insertCount);
        }
    }
}
