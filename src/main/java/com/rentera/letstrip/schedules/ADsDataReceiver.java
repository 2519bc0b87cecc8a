/*
 * Refreshes the local promotion table when a broadcast arrives, at most once per half hour, and
 * only while the device is online and no sync is running. onReceive checks these conditions,
 * starts a thread running DataReadRunnable, and stamps the time in the default shared preferences;
 * mayBeSync reads that stamp on the next broadcast. The runnable queries the promotion URI from
 * RemoteProvider, converts each row to ContentValues typed by the table's columns, and replaces
 * the table's rows with them.
 */
package com.rentera.letstrip.schedules;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.RemoteProvider;
import com.rentera.letstrip.sync.SyncUtils;
import com.s16.app.NetworkUtils;
import com.s16.data.DataTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ADsDataReceiver extends BroadcastReceiver {

	/**
	 * Ads data should be fetched every 30 minutes. If it fetched on network is changing is fine.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isSyncRunning = SyncUtils.isSyncRunning(context);

		// check if we have network connection
		if (NetworkUtils.isConnected(context) && mayBeSync(context) && !isSyncRunning) {

			// read promotions on a background thread
			DataReadRunnable runnable = new DataReadRunnable(context);
			// The stamp is written as soon as the thread starts, not when it ends, so a failed
			// read still blocks another try for half an hour.
			new Thread(runnable).start();

			// save it to pref
			updateLastSyncTime(context);
		}
	}

	private boolean mayBeSync(Context context) {
		if (context == null) {
			return false;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long timeMili = pref.getLong("prefs_last_ads_sync_time", 0L);
		// A stored 0 means the sync has never run. Example: with the last sync at T, a broadcast
		// at T+20 min returns false and one at T+30 min returns true.
		if (timeMili > 0 && System.currentTimeMillis() < (timeMili + AlarmManager.INTERVAL_HALF_HOUR)) {
			return false; // not in the time range
		}
		return true;
	}

	private void updateLastSyncTime(Context context) {
		if (context != null) {
			// Save it to settings
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = pref.edit();
			edit.putLong("prefs_last_ads_sync_time", System.currentTimeMillis());
			// commit writes synchronously, so the stamp is in place before onReceive returns.
			edit.commit();
		}
	}

	private class DataReadRunnable implements Runnable {

		private final Context mContext;

		public DataReadRunnable(Context context) {
			mContext = context;
		}

		protected Context getContext() {
			return mContext;
		}

		@Override
		public void run() {
			Uri.Builder builder = RemoteProvider.getUriBuilder(DataContents.TABLE_PROMOTION.getTableName());

			Cursor cursor = getContext().getContentResolver().query(builder.build(), null, null, null, null);
			if (cursor != null) {

				ContentValues[] values = null;

				// An empty result leaves values null, so the existing rows are kept rather than
				// cleared.
				if (cursor.moveToFirst()) {

					int length = cursor.getCount();
					values = new ContentValues[length];

					for (int i = 0; i < length; i++) {
						if (cursor.moveToPosition(i)) {
							values[i] = cursorToContentValues(DataContents.TABLE_PROMOTION, cursor);
						}
					}
				}

				cursor.close(); // remember close

				if (values != null) {
					// Deleting and then bulk inserting replaces the whole table with the fetched
					// rows.
					getContext().getContentResolver().delete(DataContents.TABLE_PROMOTION.getUri(), null, null);
					getContext().getContentResolver().bulkInsert(DataContents.TABLE_PROMOTION.getUri(), values);
				}
			}
		}

		/**
		 * Only columns that exist in the table are copied, converted by each column's declared
		 * type; any other type is stored as a string.
		 */
		private ContentValues cursorToContentValues(DataTable table, Cursor cursor) {

			if (cursor == null) {
				return null;
			}

			ContentValues values = new ContentValues();

			String[] keys = cursor.getColumnNames();
			for (String key : keys) {
				String column = key;
				// A server column named id, in any letter case, maps to the table's _id column.
				if ("id".equalsIgnoreCase(column)) {
					column = "_id";
				}

				DataTable.DataColumn dataColumn = table.getColumn(column);
				if (dataColumn != null) {
					String dataType = dataColumn.getActualDataType();
					boolean timeInMiliSecsDataType = false;

					if ("updated_date".equalsIgnoreCase(column) || "startdate".equalsIgnoreCase(column)
							|| "expireddate".equalsIgnoreCase(column)) {
						timeInMiliSecsDataType = true;
					}

					int colIdx = cursor.getColumnIndex(key);
					if (colIdx != -1) {
						// These three date columns arrive as text and are stored as epoch
						// milliseconds; a null or unparseable value leaves the column out.
						if (timeInMiliSecsDataType) {
							String dateString = cursor.getString(colIdx);
							Date date = parseDate(dateString, "yyyy-MM-dd HH:mm:ss");
							if (date != null) {
								values.put(column, date.getTime());
							}
						} else {
							if ("VARCHAR".equals(dataType) || "NVARCHAR".equals(dataType)
									|| "TEXT".equals(dataType)) {
								values.put(column, cursor.getString(colIdx));
							} else if ("INTEGER".equals(dataType)) {
								values.put(column, cursor.getLong(colIdx));
							} else if ("REAL".equals(dataType) || "FLOAT".equals(dataType)
									|| "NUMERIC".equals(dataType)) {
								values.put(column, cursor.getDouble(colIdx));
							} else if ("BOOLEAN".equals(dataType)) {
								// Only 1 becomes true; 0 and any other integer become false.
								values.put(column, cursor.getInt(colIdx) == 1 ? true : false);
							} else {
								values.put(column, cursor.getString(colIdx));
							}
						}
					}
				}
			}

			return values;
		}

		private Date parseDate(String dateString, String pattern) {
			if (dateString == null) {
				return null;
			}
			// Parsed in the device's default locale and time zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
			Date date = null;
			try {
				date = simpleDateFormat.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date;
		}
	}
}
