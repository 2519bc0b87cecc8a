/*
 * Rebroadcasts a push payload through the sync broadcast path without fetching any data.
 * setArguments turns a JSON object into string arguments, and run sends a started state and then a
 * complete state carrying them.
 */
package com.rentera.letstrip.push;

import android.content.Context;
import android.os.Bundle;

import com.rentera.letstrip.Constants;
import com.rentera.letstrip.sync.SyncRunnable;
import com.rentera.letstrip.sync.SyncUtils;
import com.s16.data.DataTable;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushSyncRunnable extends SyncRunnable {

	public PushSyncRunnable(Context context) {
		super(context);
	}

	public void setArguments(JSONObject arguments) {
		if (arguments != null) {
			Bundle bundle = new Bundle();
			Iterator<String> iterator = arguments.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Every JSON value is stored as its string form under the same key; a null object
				// leaves earlier arguments unchanged.
				bundle.putString(key, arguments.optString(key));
			}
			setArguments(bundle);
		}
	}

	@Override
	protected void onCompleted(String tag) {
	}

	@Override
	protected void onDataResponse(DataTable table, String method, JSONArray jsonArray) {
	}

	@Override
	public void run() {
		if (SyncUtils.isSyncRunning(getContext()) 
				|| getArguments() == null) {
			// skip while a sync is running or there is nothing to broadcast
			return;
		}

		// Both states are sent back to back with the same arguments.
		broadcastIntentWithState(Constants.STATE_ACTION_STARTED, getArguments());

		broadcastIntentWithState(Constants.STATE_ACTION_COMPLETE, getArguments());
	}
}
