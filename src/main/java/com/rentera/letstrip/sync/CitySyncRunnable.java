/*
 * Downloads place, hotel and restaurant data for one city, whose id is read from the "id" long in
 * the arguments. run walks the nine tables in a fixed order and calls the inherited syncTable on
 * each with the same filter map. Non-empty results reach onDataResponse, which turns them into
 * content values and saves them for that table. onCompleted then records the download status and
 * the city's data status for the same id. With no arguments, getArgsId returns -1, so run sets the
 * maximum progress and syncs nothing.
 */
package com.rentera.letstrip.sync;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.DataUtils;
import com.s16.data.DataTable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CitySyncRunnable extends MainSyncRunnable {
	protected static final String TAG = CitySyncRunnable.class.getSimpleName();

	private static DataTable[] TABLES = new DataTable[] {
			DataContents.TABLE_PLACE, DataContents.TABLE_PLACE_ITEM, DataContents.TABLE_PLACE_RATE,
			DataContents.TABLE_HOTEL, DataContents.TABLE_HOTEL_ITEM, DataContents.TABLE_HOTEL_RATE,
			DataContents.TABLE_RESTAURANT, DataContents.TABLE_RESTAURANT_ITEM, DataContents.TABLE_RESTAURANT_RATE };

	public CitySyncRunnable(Context context) {
		super(context);
	}

	public CitySyncRunnable(Context context, BroadcastNotifier broadcaster) {
		super(context, broadcaster);
	}

	protected long getArgsId() {
		return getArguments() != null ? getArguments().getLong("id") : -1;
	}

	@Override
	protected void onCompleted(String message) {
		long id = getArgsId();
		DataUtils.updateDownloadStatus(getContext(), "", "bycity", "city", id, message, 1);
		DataUtils.updateCityDataStatus(getContext(), id);
		Log.i(TAG, "Sync City >>> onCompleted");
	}

	@Override
	protected void onDataResponse(DataTable table, String method, JSONArray resultArray) {
		// A null or empty array is skipped, so a table with no rows for this city saves nothing.
		if (resultArray != null && resultArray.length() >= 1) {
			ContentValues values[] = buildContentValues(table, method, resultArray);
			saveData(table, values);
		}
	}

	@Override
	public void run() {
		// One progress step per table, nine in all, set before the id check so the maximum exists
		// even when nothing syncs.
		setMaxProgress(TABLES.length);
		long id = getArgsId();
		if (id > -1) {
			Map<String, String> entities = new HashMap<String, String>();
			// Every table sync receives this same map holding the city id. The modified date 0
			// asks for all the city's rows, as the tables' dates come from other cities' rows.
			entities.put("__cityid", String.valueOf(id));
			entities.put("__modified_date", "0");
			for (DataTable table : TABLES) {
				syncTable(table, table.getTableName(), entities);
			}
		}
	}
}
