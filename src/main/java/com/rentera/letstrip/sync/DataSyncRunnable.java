/*
 * Fetches table rows from a web service and stores them through the content resolver, while
 * reporting progress and sync statistics. run() reads a command from the arguments bundle and
 * calls syncUser, syncByCity or a loop over DataContents.TABLES. Each of these sets mMaxProgress
 * and then calls syncTable once per table. syncTable posts a Volley request whose callbacks parse
 * the JSON, pass row arrays to saveData (which maps rows with jsonObjectToContentValues and
 * bulk-inserts them) and then call notifyCompleteProgress. Requests finish asynchronously, so
 * run() returns early and callers must poll isCompleted, which turns true once completions reach
 * mMaxProgress.
 */
package com.rentera.letstrip.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.DataUtils;
import com.rentera.letstrip.helper.MMFontConvert;
import com.s16.data.DataTable;
import com.s16.volley.MapJsonRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper so that getContentResolver and other Context calls go to the supplied
 * context. Progress and statistics are updated under the instance lock because request callbacks
 * may run on another thread than run().
 */
public class DataSyncRunnable extends ContextWrapper implements Runnable {

	protected static final String TAG = DataSyncRunnable.class.getSimpleName();

	private final BroadcastNotifier mBroadcaster;
	/**
	 * Receives the statistics counters and the moreRecordsToGet flag; each set*Result method
	 * checks it for null before writing.
	 */
	private final SyncResult mSyncResult;

	/**
	 * Number of notifyCompleteProgress calls expected before the sync counts as done; each sync
	 * path sets it before issuing requests.
	 */
	private int mMaxProgress;
	private int mProgress;

	private Bundle mArguments;

	private RequestQueue mRequestQueue;

	public DataSyncRunnable(Context context) {
		super(context);
		mBroadcaster = new BroadcastNotifier(context);
		mSyncResult = mBroadcaster.getSyncResult();
		// With a maximum of 0, isCompleted is already true until a sync path sets the real count.
		mMaxProgress = 0;
		mProgress = 0;
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public DataSyncRunnable(Context context, BroadcastNotifier broadcaster, SyncResult syncResult) {
		super(context);
		mBroadcaster = broadcaster;
		mSyncResult = syncResult;
		// Starts at 1, so at least one completion is needed even before run sets the real count.
		mMaxProgress = 1;
		mProgress = 0;
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public void setArguments(Bundle args) {
		mArguments = args;
	}

	protected Bundle getArguments() {
		return mArguments;
	}

	protected Context getContext() {
		return getBaseContext();
	}

	/**
	 * The >= keeps this true if extra completions arrive after the maximum is reached.
	 */
	public boolean isCompleted() {
		return mProgress >= mMaxProgress;
	}

	protected void notifyStartProgress(String message, Bundle extra) {
		synchronized (this) {
			if (mBroadcaster != null)
				mBroadcaster.notifyProgress(Constants.STATE_ACTION_PROGRESS_START, message, extra);
		}
	}

	protected void notifyCompleteProgress(String message, Bundle extra) {
		synchronized (this) {
			if (mBroadcaster != null)
				mBroadcaster.notifyProgress(Constants.STATE_ACTION_PROGRESS_COMPLETE, message, extra);
			// Each table's request must reach this exactly once, whether from success, error or
			// setup failure, or the count never reaches the maximum.
			mProgress++;
			if (mSyncResult != null) {
				// Tells the sync framework that more work is pending until the last table
				// finishes.
				mSyncResult.moreRecordsToGet = !isCompleted();
			}
			// onCompleted runs, inside the lock, on every completion at or past the maximum.
			if (isCompleted()) {
				onCompleted(message);
			}
		}
	}

	protected void broadcastIntentWithState(int status, Bundle extra) {
		synchronized (this) {
			if (mBroadcaster != null)
				mBroadcaster.broadcastIntentWithState(status, extra);
		}
	}

	protected void setReadErrorResult() {
		synchronized (this) {
			if (mSyncResult != null)
				mSyncResult.stats.numParseExceptions += 1;
		}
	}

	protected void setRemoteErrorResult() {
		synchronized (this) {
			if (mSyncResult != null)
				mSyncResult.stats.numIoExceptions += 1;
		}
	}

	protected void setEntryCountResult(int count) {
		synchronized (this) {
			if (mSyncResult != null)
				mSyncResult.stats.numEntries += count;
		}
	}

	private void setSkippedEntriesResult(int count) {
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

	public void setMaxProgress(int max) {
		mMaxProgress = max;
	}

	public int getMaxProgress() {
		return mMaxProgress;
	}

	/**
	 * Blocks the calling thread for interval seconds; for example, interval 2 puts the end time
	 * 2000 ms ahead. The loop waits again after early wake-ups, and interrupts are swallowed.
	 */
	protected void waitFor(long interval) {
		long endTime = System.currentTimeMillis() + (interval * 1000);
		while (System.currentTimeMillis() < endTime) {
			synchronized (this) {
				try {
					// Math.max keeps the timeout at least 1 ms, because wait(0) would block until
					// notified.
					wait(Math.max(1, endTime - System.currentTimeMillis()));
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * For the bycity command, records the finished download against the city id from the arguments
	 * and refreshes that city's data status; other commands do nothing here.
	 */
	protected void onCompleted(String message) {
		if (mArguments != null) {
			String command = mArguments.getString("command");
			long cityId = mArguments.getLong("id");
			if (command != null && command.equals("bycity")) {
				DataUtils.updateDownloadStatus(getContext(), "", command, "city", cityId, message, 1);
				DataUtils.updateCityDataStatus(getContext(), cityId);
			}
		}
	}

	@Override
	public void run() {
		// cityId stays -1 without arguments; with arguments, Bundle.getLong returns 0 when "id" is
		// absent.
		String command = null;
		long cityId = -1;

		List<String> tables = new ArrayList<>();

		if (mArguments != null) {
			command = mArguments.getString("command");
			cityId = mArguments.getLong("id");
			String[] tablesList = mArguments.getStringArray("tables");
			if (tablesList != null) {
				for (String table : tablesList) {
					tables.add(table);
				}
			}

		}

		// A null command runs the full sync; an unknown non-null command issues no requests and
		// leaves mMaxProgress unchanged.
		if (command != null) {
			if (command.equals("user")) {
				syncUser(cityId);
			} else if (command.equals("bycity")) {
				syncByCity(tables, cityId);
			}
		} else {
			Map<String, String> entities = new HashMap<>();

			// Only positive ids are sent, so a missing id (0) produces requests without __id.
			if (cityId > 0)
				entities.put("__id", String.valueOf(cityId));

			// One completion is expected per entry of TABLES, skipped or not, plus one for the
			// extra friend request below. Example: 10 tables and a list containing the
			// register-user table give 11.
			mMaxProgress = DataContents.TABLES.length;
			if (tables.contains(DataContents.TABLE_REGISTER_USER.getTableName())) {
				mMaxProgress++;
				ContentValues saveExtra = new ContentValues();
				saveExtra.put("usertype", 1);
				syncTable(DataContents.TABLE_REGISTER_USER, "get_userfriend", entities, saveExtra, null);
			}

			for (DataTable table : DataContents.TABLES) {
				// An empty list means every table. Tables left out of a non-empty list still count
				// a completion, so the total can be reached.
				if (tables.size() > 0 && !tables.contains(table.getTableName())) {
					notifyCompleteProgress("Table " + table.getTableName() + " skipped.", mArguments);
					continue;
				}

				// Register-user rows from the plain request are stored with usertype 0, while the
				// friend request above stores them with usertype 1.
				if (table.equals(DataContents.TABLE_REGISTER_USER)) {
					ContentValues saveExtra = new ContentValues();
					saveExtra.put("usertype", 0);
					syncTable(table, null, entities, saveExtra, null);
				} else {
					syncTable(table, null, entities, null, null);
				}

				// Pauses 2 seconds between requests; the responses themselves still arrive
				// asynchronously.
				waitFor(2);
			}
		}
	}

	/**
	 * Reads the updated_date column from the table's last-update URI, and returns 0 when the
	 * cursor is null or empty.
	 */
	protected long getLastUpdatedDate(DataTable table) {
		long version = 0;
		Uri uri = DataContents.getLastUpdateUri(table);
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("updated_date");
				version = cursor.getLong(index);
			}
			cursor.close();
		}

		return version;
	}

	protected void syncByCity(List<String> tables, long cityId) {
		// One completion is expected per requested table name.
		mMaxProgress = tables.size();

		Map<String, String> extra = new HashMap<>();
		extra.put("__cityid", String.valueOf(cityId));
		// All the city's rows, as the tables' dates come from other cities' rows
		extra.put("__modified_date", "0");

		// Passed only for place, hotel and restaurant, so that table's rows for this city are
		// deleted just before a non-empty response is inserted.
		String deleteSelection = "`cityid` IS " + String.valueOf(cityId);

		for (DataTable table : DataContents.TABLES) {
			String tableName = table.getTableName();
			if (tables.contains(tableName)) {
				if (tableName.equals("place") || tableName.equals("hotel") || tableName.equals("restaurant")) {
					syncTable(table, null, extra, null, deleteSelection);
				} else {
					syncTable(table, null, extra, null, null);
				}
			}
		}
	}

	protected void syncUser(long userId) {
		// Three requests follow, and each completes once.
		mMaxProgress = 3;
		Map<String, String> extra = new HashMap<>();
		extra.put("__id", String.valueOf(userId));
		ContentValues saveExtra = new ContentValues();
		saveExtra.put("usertype", 0);
		syncTable(DataContents.TABLE_REGISTER_USER, "register_user", extra, saveExtra, null);

		saveExtra = new ContentValues();
		saveExtra.put("usertype", 1);
		// Friend rows go into the same table as the user and are told apart by usertype 1.
		syncTable(DataContents.TABLE_REGISTER_USER, "get_userfriend", extra, saveExtra, null);
		syncTable(DataContents.TABLE_USER_IMAGES, "get_userimagewithfriends", extra, null, null);
	}

	/**
	 * Builds and enqueues one POST request for a table. method names the remote call and defaults
	 * to the table name; extra adds or overrides request parameters; saveExtra is merged into
	 * every stored row; a non-null deleteSelection clears matching rows before insertion.
	 */
	protected void syncTable(final DataTable table, String method, Map<String, String> extra, final ContentValues saveExtra, final String deleteSelection) {
		notifyStartProgress(table.getTableName(), mArguments);

		Log.i(TAG, "syncTable, table=" + table.getTableName());

		try {
			// The table's newest stored date, sent as __modified_date.
			long currentVersion = getLastUpdatedDate(table);
			if (TextUtils.isEmpty(method))
				method = table.getTableName();

			Map<String, String> params = new HashMap<>();
			params.put("__method", method);
			params.put("__modified_date", String.valueOf(currentVersion));
			// Extra entries are copied after the defaults, so they override them; this is how
			// syncByCity's "__modified_date" of "0" replaces the stored date.
			if (extra != null) {
				for (String key : extra.keySet()) {
					params.put(key, extra.get(key));
				}
			}


			Uri uri = buildUri(Constants.HTTP_SERVICE_URL);
			MapJsonRequest request = new MapJsonRequest(Request.Method.POST,
				uri.toString(), params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response != null) {
							JSONObject resultResponse = null;
							JSONArray array = null;
							// "d" may hold an array of rows or an object. getJSONArray throws when
							// it holds an object, which leaves array null so the object branch is
							// tried.
							if (response.has("d")) {
								try {
									array = response.getJSONArray("d");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (array == null) {
									try {
										resultResponse = response.getJSONObject("d");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							if (array != null) {

								Log.v(TAG, "syncTable.ArrayLength : " + array.length());
								saveData(table, array, saveExtra, deleteSelection);
							} else {
								if (resultResponse != null) {
									// An object with a Result field is logged and counted as a
									// parse error, and nothing is stored.
									if (resultResponse.has("Result")) {
										try {
											String result = resultResponse.getString("Result");
											if (result != null) {
												setReadErrorResult();
												Log.e(TAG, "Table " + table.getTableName() + " is " + result + ".");
											}
										} catch (JSONException e) {
											e.printStackTrace();
											setReadErrorResult();
										}
									}
								}
							}
						}

						// Reached for null and unrecognised responses too, so each response
						// advances progress once.
						notifyCompleteProgress("Table " + table.getTableName() + " sync completed.", mArguments);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network and HTTP failures count as I/O errors and still complete the table.
				setRemoteErrorResult();
				notifyCompleteProgress("Read Error on " + table.getTableName() + ".", mArguments);
				error.printStackTrace();
			}
		});

			mRequestQueue.add(request);

		} catch (Exception e) {
			// A failure before enqueuing, such as in the last-update query, counts as a remote
			// error and completes the table so that the sync can still finish.
			e.printStackTrace();
			setRemoteErrorResult();
			notifyCompleteProgress("Read Error on " + table.getTableName() + ".", mArguments);
		}
	}

	/**
	 * Appends the app's package signature to the service URL as the sig query parameter.
	 */
	protected Uri buildUri(String url) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("sig", Common.getPackageSignature(getContext()));
		return builder.build();
	}


	/**
	 * Returns defaultValue for JSON null and for the string "null", since getString renders JSON
	 * null as "null", and also when the key is absent, the type is unsupported or conversion
	 * fails. A number read as a boolean is true only for 1.
	 */
	protected <T> T getJsonValue(JSONObject jo, String name, Class<T> returnClass, T defaultValue) {
		T r = null;

		if (jo != null && name != null) {
			// convert null or "null" to default value
			try {
				// getString throws for a missing key. The exception is ignored, and the has()
				// check below then leads to the default.
				String nullProbe = jo.getString(name);
				if (nullProbe == null || nullProbe.equalsIgnoreCase("null"))
					return defaultValue;
			} catch (JSONException e1) {
				// ignore
				e1.printStackTrace();
			}

			if (jo != null && jo.has(name)) {
				try {
					if (returnClass.equals(String.class)) {
						r = returnClass.cast(jo.getString(name));
					} else {
						// Typed getters are tried first; when one throws, the raw value is
						// converted by hand below.
						try {
							if (returnClass.equals(Boolean.class)) {
								r = returnClass.cast(jo.getBoolean(name));
							} else if (returnClass.equals(Integer.class)) {
								r = returnClass.cast(jo.getInt(name));
							} else if (returnClass.equals(Long.class)) {
								r = returnClass.cast(jo.getLong(name));
							} else if (returnClass.equals(Float.class) || returnClass.equals(Double.class)) {
								r = returnClass.cast(jo.getDouble(name));
							}
						} catch (JSONException e) {
							// convert from value to returnClass in stead of JSON
							try {
								Object o = jo.get(name);
								if (o != null && o instanceof String) {
									String so = (String) o;
									if (returnClass.equals(Boolean.class)) {
										r = returnClass.cast(Boolean.valueOf(so));
									} else if (returnClass.equals(Integer.class)) {
										r = returnClass.cast(Integer.valueOf(so));
									} else if (returnClass.equals(Long.class)) {
										r = returnClass.cast(Long.valueOf(so));
									} else if (returnClass.equals(Float.class)) {
										r = returnClass.cast(Float.valueOf(so));
									} else if (returnClass.equals(Double.class)) {
										r = returnClass.cast(Double.valueOf(so));
									}
								} else if (o instanceof Number && returnClass.equals(Boolean.class)) {
									r = returnClass.cast(((Number) o).intValue() == 1);
								}
							} catch (JSONException e2) {
								e2.printStackTrace();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		}

		// r stays null when the type is not handled or every conversion fails.
		return r != null ? r : defaultValue;
	}

	/**
	 * Replaces left and right curly double quotes with U+02BA and the right curly single quote
	 * with U+02B9; null or empty strings come back unchanged.
	 */
	protected String contentValuesEscapeString(String value) {
		if (!TextUtils.isEmpty(value)) {
			value = value.replaceAll("\u201c", "\u02ba");
			value = value.replaceAll("\u201d", "\u02ba");
			value = value.replaceAll("\u2019", "\u02b9");
		}
		return value;
	}

	/**
	 * Returns null, after logging, when the text does not match the pattern. SimpleDateFormat uses
	 * the default locale and time zone here.
	 */
	protected Date parseDate(String dateValue, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		Date d = null;
		try {
			d = sdf.parse(dateValue);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Maps each JSON key that names a column of the table to a typed value, and returns null for a
	 * null object.
	 */
	protected ContentValues jsonObjectToContentValues(DataTable table, JSONObject jo) {
		ContentValues values = null;
		if (jo != null) {
			values = new ContentValues();
			Iterator<String> iterator = jo.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();

				String columnName = key;

				// The service's id key, in any case, fills the local _id column.
				if ("id".equalsIgnoreCase(columnName))
					columnName = "_id";


				DataTable.DataColumn column = table.getColumn(columnName);
				// Keys with no matching column are dropped.
				if (column != null) {
					String dataType = column.getActualDataType();

					boolean isTimeInMiliSecsDataType = "updated_date".equalsIgnoreCase(columnName)
						|| "dob".equalsIgnoreCase(columnName)
						|| "startdate".equalsIgnoreCase(columnName)
						|| "expireddate".equalsIgnoreCase(columnName)
						|| "createddate".equalsIgnoreCase(columnName);
					// These columns store the date text as epoch milliseconds; a missing or
					// unparsable date leaves the column unset.
					if (isTimeInMiliSecsDataType) {
						String dateString = getJsonValue(jo, key, String.class, "");
						Date date = parseDate(dateString, "yyyy-MM-dd HH:mm:ss");
						if (date != null) {
							values.put(columnName, date.getTime());
						}
					} else {
						if ("TEXT".equals(dataType) || "VARCHAR".equals(dataType) || "NVARCHAR".equals(dataType)) {
							String value = contentValuesEscapeString(getJsonValue(jo, key, String.class, ""));
							values.put(columnName, value);
						} else if ("INTEGER".equals(dataType)) {
							// Missing or null numbers become -1, missing booleans become false,
							// and missing text becomes an empty string.
							long value = getJsonValue(jo, key, Long.class, (long) -1);
							values.put(columnName, value);
						} else if ("REAL".equals(dataType) || "FLOAT".equals(dataType) || "NUMERIC".equals(dataType)) {
							double value = getJsonValue(jo, key, Double.class, (double) -1);
							values.put(columnName, value);
						} else if ("BOOLEAN".equals(dataType)) {
							boolean value = getJsonValue(jo, key, Boolean.class, false);
							values.put(columnName, value);
						} else {
							String value = contentValuesEscapeString(getJsonValue(jo, key, String.class, ""));
							values.put(columnName, value);
						}
					}
				}
			}
		}
		return values;
	}

	/**
	 * Inserts all rows of a non-empty response in one bulkInsert; an empty array changes nothing,
	 * not even the delete. Each parsed row is counted as an entry and each unreadable element as
	 * skipped.
	 */
	protected void saveData(DataTable table, JSONArray jsonArray, ContentValues combineValues, String deleteSelection) {

		if (jsonArray.length() > 0) {
			ContentValues cv = null;
			List<ContentValues> allValues = new ArrayList<>();
			List<ContentValues> uValues = new ArrayList<>();
			long maxId = 0;
			// The highest stored _id, or 0 if the table is empty, is the base for the ids of
			// generated Unicode copies.
			Cursor idCursor = getContentResolver().query(table.getUri(), new String[] { "MAX(`_id`)" }, null, null, null);
			if (idCursor != null) {
				if (idCursor.moveToFirst())
					maxId = idCursor.getLong(0);
				idCursor.close();
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = null;
				try {
					jo = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jo != null) {
					ContentValues values = jsonObjectToContentValues(table, jo);

					// Burmese rows also get a Unicode copy converted from Zawgyi
					String tableName = table.getTableName();
					if (tableName.equals("cruise_item") || tableName.equals("hotel_item") || tableName.equals("place_item") || tableName.equals("restaurant_item")) {
						// The received row is relabelled my-zg and the converted copy my-mm, and
						// saveExtra is also merged into the copy.
						if (values.getAsString("language").equals("my")) {
							ContentValues uvalues = jsonObjectToContentValues(table, jo);
							String title = values.getAsString("title");
							String subtitle = values.getAsString("subtitle");
							String address = values.getAsString("address");
							String description = values.getAsString("description");
							if (tableName.equals("restaurant_item")) {
								uvalues.put("cuisine", MMFontConvert.zawgyiToUni(values.getAsString("cuisine")).toString());
							}
							uvalues.put("title", MMFontConvert.zawgyiToUni(title).toString());
							uvalues.put("subtitle", MMFontConvert.zawgyiToUni(subtitle).toString());
							uvalues.put("address", MMFontConvert.zawgyiToUni(address).toString());
							uvalues.put("description", MMFontConvert.zawgyiToUni(description).toString());
							uvalues.put("language", "my-mm");
							if (combineValues != null)
								uvalues.putAll(combineValues);

							uValues.add(uvalues);
							values.put("language", "my-zg");
						}
						// Raising maxId with received ids keeps copy ids clear of rows inserted in
						// this same batch.
						long cid = values.getAsLong("_id");
						maxId = Math.max(maxId, cid);
					}

					if (combineValues != null)
						values.putAll(combineValues);

					allValues.add(values);

					setEntryCountResult(1);
				} else {
					setSkippedEntriesResult(1);
				}
			}
			// Unicode copies get ids after the highest stored or received id
			if (uValues.size() > 0) {
				// Example: highest stored id 30 and received ids 4 and 9, both "my", give copies
				// with ids 31 and 32. Copies are appended after all received rows.
				for (int i = 0; i < uValues.size(); i++) {
					cv = uValues.get(i);
					maxId += 1;
					cv.put("_id", maxId);
					allValues.add(cv);
				}
			}

			ContentValues[] vc = new ContentValues[allValues.size()];
			vc = allValues.toArray(vc);
			// The delete runs just before the insert, so rows matching the selection are replaced
			// only when new rows arrived.
			if (deleteSelection != null)
				getContentResolver().delete(table.getUri(), deleteSelection, null);
			int count = getContentResolver().bulkInsert(table.getUri(), vc);
			Log.v(TAG, "Inserted to - " + table.getTableName() + ", count = " + vc.length + ", inserted count = " + count);
			// Adds the count the provider reports as inserted, which may differ from vc.length.
			setInsertCountResult(count);
		}
	}

}
