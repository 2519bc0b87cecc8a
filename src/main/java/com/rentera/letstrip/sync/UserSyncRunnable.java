/*
 * Syncs the records of one user, identified by the "id" argument, with three requests that each
 * send that id as "__id": the user's own record, the user's friends, and images for the user and
 * the friends. Rows for the user table are tagged with a usertype before a bulk insert, without
 * deleting the existing rows first. The progress maximum is fixed at three to match the three
 * requests.
 */
package com.rentera.letstrip.sync;

import android.content.ContentValues;
import android.content.Context;

import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.helper.ConvertUtils;
import com.s16.data.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSyncRunnable extends SyncRunnable {

    public UserSyncRunnable(Context context) {
        super(context);
    }

    public UserSyncRunnable(Context context, BroadcastNotifier broadcaster) {
        super(context, broadcaster);
    }

    /**
     * Returns -1 only when there are no arguments. A Bundle that lacks the "id" key yields 0,
     * which still passes the id check in run.
     */
    protected long getArgsId() {
        return getArguments() != null ? getArguments().getLong("id") : -1l;
    }

    @Override
    protected void onCompleted(String tag) {
    }

    @Override
    protected void onDataResponse(DataTable table, String method, JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() < 1)
            return;

        List<ContentValues> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = null;
            try {
                json = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {
                ContentValues values = ConvertUtils.jsonObjectToContentValues(table, json);

                // USER TYPE
                if ("register_user".equals(method))
                    values.put("usertype", 0);
                else if (table == DataContents.TABLE_REGISTER_USER)
                    values.put("usertype", 1);

                list.add(values);

                setEntryCountResult(1);
            } else
                setSkippedEntriesResult(1);
        }

        ContentValues[] values = new ContentValues[list.size()];
        values = list.toArray(values);

        // Rows are appended with no delete, so existing local rows remain.
        saveData(table, values);
    }

    @Override
    public void run() {
        // Three completions are expected. When the id is -1 no request is queued, so progress
        // stays at 0 and onCompleted is never called.
        setMaxProgress(3);

        long id = getArgsId();
        if(id > -1){

            Map<String, String> extras = new HashMap<String, String>();
            extras.put("__id", String.valueOf(id));

            ContentValues extra1 = new ContentValues();
            extra1.put("usertype", 0);
            // sync user
            syncTable(DataContents.TABLE_REGISTER_USER, "register_user", extras);

            ContentValues extra2 = new ContentValues();
            extra2.put("usertype", 1);
            // sync user friend
            syncTable(DataContents.TABLE_REGISTER_USER, "get_userfriend", extras);
             // sync user images with friends
            syncTable(DataContents.TABLE_USER_IMAGES, "get_userimagewithfriends", extras);
        }
    }
}
