package com.rentera.letstrip.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.s16.data.DataTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertUtils {
	/**
	 * Returns null when the text is null or does not match the pattern. The formatter uses the
	 * device's default time zone, so the same text can give different milliseconds on different
	 * devices.
	 */
	public static Date parseDate(String date, String format)
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Date result = null;
		try {
			if (date != null)
				result = formatter.parse(date);
		} catch(ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns null for a null cursor. Columns the table does not define are skipped, and a cursor
	 * column named "id" in any case is stored as "_id".
	 */
	public static ContentValues cursorToContentValues(DataTable table, Cursor cursor) {
		ContentValues result = null;
		if (cursor == null) {
			result = null;
		} else {
			result = new ContentValues();
			String[] columnNames = cursor.getColumnNames();
			for (String key : columnNames) {
				String columnName = key;
				if ("id".equalsIgnoreCase(columnName)) {
					columnName = "_id";
				}
				DataTable.DataColumn column = table.getColumn(columnName);
				if (column != null) {
					String dataType = column.getActualDataType();
					boolean timeInMiliSecsDataType = false;
					// These date columns become epoch milliseconds whatever type the table
					// declares; NULL or text that fails to parse drops the column from the result.
					if ("updated_date".equalsIgnoreCase(columnName) || 
							"dob".equalsIgnoreCase(columnName) || 
							"startdate".equalsIgnoreCase(columnName) || 
							"expireddate".equalsIgnoreCase(columnName) || 
							"createddate".equalsIgnoreCase(columnName)) {
							timeInMiliSecsDataType = true;
					}
					// The cursor is looked up by its own name, not by the renamed "_id".
					int colIdx = cursor.getColumnIndex(key);
					if (colIdx != -1) {
						if (timeInMiliSecsDataType) {
							Date tmpDate = parseDate(cursor.getString(colIdx), "yyyy-MM-dd HH:mm:ss");
							if (tmpDate != null)
								result.put(columnName, tmpDate.getTime());
						} else if ("TEXT".equals(dataType) || "VARCHAR".equals(dataType) || "NVARCHAR".equals(dataType)) {
							result.put(columnName, cursor.getString(colIdx));
						} else if ("INTEGER".equals(dataType)) {
							result.put(columnName, cursor.getLong(colIdx));
						} else if ("REAL".equals(dataType) || "FLOAT".equals(dataType) || "NUMERIC".equals(dataType)) {
							result.put(columnName, cursor.getDouble(colIdx));
						}  else if ("BOOLEAN".equals(dataType)) {
							// Only 1 counts as true; any other stored number becomes false.
							result.put(columnName, cursor.getInt(colIdx) == 1);
						} else {
							result.put(columnName, cursor.getString(colIdx));
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Keys come from the object itself, so getJsonValue never returns null here and the unboxing
	 * below holds. JSON null, or a value that cannot be read as the column's type, becomes "", -1,
	 * -1.0 or false by column type; a null date becomes "", fails to parse and is left out.
	 */
	public static ContentValues jsonObjectToContentValues(DataTable table, JSONObject jsonObject) {
		ContentValues result = null;
		if (jsonObject == null) {
			result = null;
		} else {
			result = new ContentValues();
			Iterator<String> keys = jsonObject.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				String columnName = key;
				if ("id".equalsIgnoreCase(columnName)) {
					columnName = "_id";
				}
				DataTable.DataColumn column = table.getColumn(columnName);
				if (column != null) {
					String dataType = column.getActualDataType();
					boolean timeInMiliSecsDataType = false;
					if ("updated_date".equalsIgnoreCase(columnName) || 
						"dob".equalsIgnoreCase(columnName) || 
						"startdate".equalsIgnoreCase(columnName) || 
						"expireddate".equalsIgnoreCase(columnName) || 
						"createddate".equalsIgnoreCase(columnName)) {
						timeInMiliSecsDataType = true;
					}
					if (timeInMiliSecsDataType) {
						Date tmpDate = parseDate(getJsonValue(jsonObject, key, String.class, ""), "yyyy-MM-dd HH:mm:ss");
						if (tmpDate != null)
							result.put(columnName, tmpDate.getTime());
					} else if ("TEXT".equals(dataType) || "VARCHAR".equals(dataType) || "NVARCHAR".equals(dataType)) {
						String textValue = getJsonValue(jsonObject, key, String.class, "");
						result.put(columnName, textValue);
					} else if ("INTEGER".equals(dataType)) {
						long longValue = getJsonValue(jsonObject, key, Long.class, -1L);
						result.put(columnName, longValue);
					} else if ("REAL".equals(dataType) || "FLOAT".equals(dataType) || "NUMERIC".equals(dataType)) {
						double doubleValue = getJsonValue(jsonObject, key, Double.class, -1d);
						result.put(columnName, doubleValue);
					}  else if ("BOOLEAN".equals(dataType)) {
						boolean booleanValue = getJsonValue(jsonObject, key, Boolean.class, false);
						result.put(columnName, booleanValue);
					} else {
						String textValue = getJsonValue(jsonObject, key, String.class, "");
						result.put(columnName, textValue);
					}
				}
			}
		}
		return result;		
	}
	
	/**
	 * A null object gives the shared Bundle.EMPTY, which must not be written to. Booleans are
	 * stored as int 1 or 0; nested objects, arrays and JSON null are skipped.
	 */
	public static Bundle jsonObjectToBundle(JSONObject jsonObject) {
		Bundle result = null;
		if (jsonObject == null) {
			result = Bundle.EMPTY;
		} else {
			result = new Bundle();
			Iterator<String> keys = jsonObject.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				Object dataObject = null;
				try {
					dataObject = jsonObject.get(key);
				} catch(JSONException e) {
					e.printStackTrace();
				}
				if (dataObject != null) {
					if (dataObject instanceof Boolean) {
						try {
							boolean value = jsonObject.getBoolean(key);
							result.putInt(key, value ? 1 : 0);
						} catch(JSONException e) {
							e.printStackTrace();
						}
					} else if (dataObject instanceof Long) {
						try {
							long value = jsonObject.getLong(key);
							result.putLong(key,value);
						} catch(JSONException e) {
							e.printStackTrace();
						}
					} else if (dataObject instanceof Double) {
						try {
							double value = jsonObject.getDouble(key);
							result.putDouble(key, value);
						} catch(JSONException e) {
							e.printStackTrace();
						}
					} else if (dataObject instanceof Integer) {
						try {
							int value = jsonObject.getInt(key);
							result.putInt(key, value);
						} catch(JSONException e) {
							e.printStackTrace();
						}
					}  else if (dataObject instanceof String) {
						try {
							String value = jsonObject.getString(key);
							result.putString(key, value);
						} catch(JSONException e) {
							e.printStackTrace();
						}
					} 
				}
			}	
		}
		return result;
	}
	
	/**
	 * Returns defValue when the value is JSON null, the text "null" or a value that cannot be read
	 * as the type. A key missing from the object returns null, not defValue, so callers that unbox
	 * the result must pass keys the object holds.
	 */
	public static <T> T getJsonValue(JSONObject jsonObject,String name, Class<T> type, T defValue) {
		T result = null;
		if (jsonObject != null && name != null) {
			try {
				// A JSON null (or the literal text "null") yields the default value
				String nullChecker = jsonObject.getString(name);
				if (nullChecker == null) {
					return defValue;
				} else if (nullChecker.equalsIgnoreCase("null")) {
					return defValue;
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
			if (jsonObject != null && jsonObject.has(name)) {
				try {
					// A type outside these six leaves the result null.
					if (type.equals(String.class)) {
						String castedValue = jsonObject.getString(name);
						result = type.cast(castedValue);
					} else if (type.equals(Boolean.class)) {
						boolean castedValue = jsonObject.getBoolean(name);
						result = type.cast(castedValue);
					} else if (type.equals(Integer.class)) {
						int castedValue = jsonObject.getInt(name);
						result = type.cast(castedValue);
					} else if (type.equals(Long.class)) {
						long castedValue = jsonObject.getLong(name);
						result = type.cast(castedValue);
					} else if (type.equals(Float.class)) {
						float castedValue = (float) jsonObject.getDouble(name);
						result = type.cast(castedValue);
					} else if (type.equals(Double.class)) {
						double castedValue = jsonObject.getDouble(name);
						result = type.cast(castedValue);
					}
				} catch (JSONException e) {
					// A present value that the typed getter rejects is parsed again from its
					// string form; Boolean.valueOf yields false for any text other than "true".
					// A number read as Boolean is true only when it is 1.
					result = defValue;
					try {
						// Fall back to parsing values stored as strings
						Object tryCast = jsonObject.get(name);
						if (tryCast instanceof Number && type.equals(Boolean.class)) {
							boolean castedValue = ((Number) tryCast).intValue() == 1;
							result = type.cast(castedValue);
						} else if (tryCast != null && tryCast instanceof String) {
							String tryValue = (String)tryCast;
							if (type.equals(Boolean.class)) {
								boolean castedValue = Boolean.valueOf(tryValue);
								result = type.cast(castedValue);
							} else if (type.equals(Integer.class)) {
								int castedValue = Integer.valueOf(tryValue);
								result = type.cast(castedValue);
							} else if (type.equals(Long.class)) {
								long castedValue = Long.valueOf(tryValue);
								result = type.cast(castedValue);
							} else if (type.equals(Float.class)) {
								float castedValue = Float.valueOf(tryValue);
								result = type.cast(castedValue);
							} else if (type.equals(Double.class)) {
								double castedValue = Double.valueOf(tryValue);
								result = type.cast(castedValue);
							}
						}
					} catch (JSONException | NumberFormatException e1) {
						e1.printStackTrace();
					}					
				} catch (ClassCastException cce) {
					cce.printStackTrace();
				}
			}
		}
		return result;
	}
}
