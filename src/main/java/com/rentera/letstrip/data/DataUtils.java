/*
 * Static helpers that read and write app data through the content resolver, using DataContents'
 * table URIs and CONTENT_URI. The helpers cover several jobs: logging a cursor's columns or rows
 * as JSON, counting rows through the provider's "getCount" call, checking favourites and trip-plan
 * items, and fetching places with language and city bind values. They also add, update or remove
 * favourites, and keep download-status rows. updateCityDataStatus counts the rows for each
 * category in a city and passes the result to updateDownloadStatus, which updates the matching
 * status row or inserts a new one.
 */
package com.rentera.letstrip.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

	protected static final String TAG = DataUtils.class.getSimpleName();
	
	/**
	 * Logs the column names at verbose level as {'columns': [...]}. A null cursor logs nothing.
	 */
	public static void dumpCursorColumns(Cursor cursor){
		if(cursor!=null){
        	String[] columns = cursor.getColumnNames();
        	if(columns!=null && columns.length>0){
        		JSONArray columnsJson = new JSONArray();
	    		for(String col : columns)
	    			columnsJson.put(col);
	        	
	    		if(columnsJson != null)Log.v("dumpCursorColumns","{'columns': "+columnsJson.toString()+"}");
        	}else{
        		Log.w("dumpCursorColumns", "Cursor Columns is empty!");
        	}
        }
	}
	
	/**
	 * Logs {"columns":[...],"rows":[{...}]}; the "rows" key is added only when the cursor has a
	 * first row. The cursor's position is moved, and after a full pass it ends past the last row,
	 * so callers must reposition it before reading.
	 */
	public static void dumpCursor(Cursor cursor){
		if(cursor!=null){
        	String[] columns = cursor.getColumnNames();
        	if(columns!=null && columns.length>0){
        		JSONObject result = new JSONObject();
        		JSONArray columnsJson = new JSONArray();
	    		for(String col : columns)
	    			columnsJson.put(col);
	        	
	    		if(columnsJson != null) try {
	    			result.put("columns", columnsJson);
	    		} catch (JSONException e) {
	    		}
	    		
	    		if(cursor.moveToFirst()){
	    			JSONArray rowsJson = new JSONArray();
	    			while(!cursor.isAfterLast()){
	    				int nCols = cursor.getColumnCount();
	    				JSONObject rowJson = new JSONObject();
	    				for(int i=0;i<nCols;i++){
	    					String colName = cursor.getColumnName(i);
	    					Object colValue = null;
	    					try{
		    					// Columns without a name are skipped. For NULL values, org.json's
		    					// put with a null value removes the key, so NULL columns do not
		    					// appear in the row.
		    					if(colName!=null)
		    					switch(cursor.getType(i)){
		    					case Cursor.FIELD_TYPE_NULL : 
		    						colValue = null;
		    						rowJson.put(colName, colValue);
		    						break;
		    					case Cursor.FIELD_TYPE_INTEGER :
		    						colValue = cursor.getLong(i);
		    						rowJson.put(colName, colValue);
		    						break;
		    					case Cursor.FIELD_TYPE_FLOAT : 
		    						colValue = cursor.getDouble(i);
		    						rowJson.put(colName, colValue);
		    						break;
		    					case Cursor.FIELD_TYPE_STRING : 
		    						colValue = cursor.getString(i);
		    						rowJson.put(colName, colValue);
		    						break;
		    					case Cursor.FIELD_TYPE_BLOB : 
		    						colValue = cursor.getBlob(i);
		    						// A byte array's toString gives its type and hash, not its
		    						// bytes, so the blob's contents are not logged.
		    						rowJson.put(colName, colValue.toString());
		    						break;
		    					}
	    					}catch(JSONException e){
	    						
	    					}
	    				}
	    				rowsJson.put(rowJson);
	    				// Ends the loop once there is no next row.
	    				if(!cursor.moveToNext())
	    					break;
	    			}
	    			try {
		    			result.put("rows", rowsJson);
		    		} catch (JSONException e) {
		    		}
	    		}
	    		
				Log.v("dumpCursor", result.toString());
        	}else{
        		Log.w("dumpCursor", "Cursor is empty!");
        	}
        }
	}
	
	public static boolean hasData(Context context, String table){
		// Asks the provider's "getCount" method for the row count of the named table. The count is
		// read from the "result" int, which defaults to 0.
		Bundle result = context.getContentResolver().call(DataContents.CONTENT_URI, "getCount", table, null);
		return (result.getInt("result", 0)>0);
	}
	
	/**
	 * True only when the first download-info row of type 'bycity' for this city has a status above
	 * 0. No row, or no `status` column, gives false.
	 */
	public static boolean isCityDownloaded(Context context, long cityId){
		boolean isDownload = false;
		String selection = "`type` IS 'bycity' AND `refrenceid` IS ?";
		Cursor cursor = context.getContentResolver().query(DataContents.TABLE_APP_DOWNLOAD_INFO.getUri(), null, selection, new String[]{String.valueOf(cityId)}, null);
		if(cursor!=null){
			if(cursor.moveToFirst()){
				int statusIdx = cursor.getColumnIndex("status");
				if(statusIdx!=-1){
					isDownload = (cursor.getInt(statusIdx)>0);
				}
			}
			cursor.close();
		}
		return isDownload;
	}
	
	/**
	 * Does nothing and returns false unless a user is logged in. The existing row is looked up
	 * first. Removing deletes every matching row; adding updates the row found, or inserts one if
	 * none was found. The method returns true and shows a message only when a row was changed.
	 */
	public static boolean saveUserFavorite(Context context, long typeId, String type, boolean isRemove){
		if(Common.isLoggedIn(context)){
			long userId = Common.getCurrentLogin(context).getLong("id");
			long id = -1;
			Uri uri = DataContents.TABLE_FAVOURITE.getUri();
	    	Cursor cursor = context.getContentResolver().query(uri, null, "`userid` IS ? AND `type` IS ? AND `refrenceid` IS ?", new String[]{String.valueOf(userId),type,String.valueOf(typeId)},null);
	    	if(cursor!=null){
	    		if(cursor.moveToFirst()){
	    			// Only the first matching row's id is kept for the update.
	    			id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
	    		}
	    		cursor.close();
	    		cursor = null;
	    	}
	    	if(isRemove){
	    		int result = context.getContentResolver().delete(uri, "`userid` IS ? AND `type` IS ? AND `refrenceid` IS ?", new String[]{String.valueOf(userId),type,String.valueOf(typeId)});
				if(result > 0){
					Common.showMessage(context, R.string.message_favorite_removed);
					return true;
				}
	    	}else{
	    		ContentValues values = new ContentValues();
		        values.put("userid", userId);
		        values.put("type", type);
		        values.put("refrenceid",typeId);
		        // `updated_date` is stored as epoch milliseconds.
		        long nowTime = Calendar.getInstance().getTimeInMillis();
		        values.put("updated_date", nowTime);
		        
	    		if(id > 0){
	    			int result = context.getContentResolver().update(uri, values, "`_id` IS ?", new String[]{String.valueOf(id)});
	    			if(result > 0){
	    				Common.showMessage(context, R.string.message_favorite_added);
	    				return true;
	    			}
	    		}else{
	    			values.put(BaseColumns._ID, -1);
	        		Uri result = context.getContentResolver().insert(uri, values);
					if(result != null){
						Common.showMessage(context, R.string.message_favorite_added);
						return true;
					}
	    		}
	    	}
    	}
		return false;
	} 
	
	/**
	 * Bind values are the language, the city id, the user id when logged in, and then the caller's
	 * values. For example, logged out with language "my-zg", city 5 and selectionArgs {"x"}, the
	 * args are {"my","5","x"}. A type other than place, hotel, restaurant or cruise gives no URI
	 * and a null cursor.
	 */
	public static Cursor getPlaces(Context context, String type, long cityId, String selection, String[] selectionArgs, String sortOrder){
		Cursor cursor = null;
		String language = Common.getCurrentLanguage(context);
		// Both "my-mm" and "my-zg" are passed to the query as "my".
		if(language!=null && ("my-mm".equals(language) || "my-zg".equals(language))){
			language="my";
		}
		Uri uri = null;
		// Lower-casing lets "Hotel" or "HOTEL" match the names below.
		type = type.toLowerCase();
		if(Common.isLoggedIn(context)){
			long userid = Common.getCurrentLogin(context).getLong("id");
			if("place".equals(type)){
				// Logged-in users get the "WithFavourite" query variants, which take the user id
				// as the third bind value.
				uri = DataContents.getAnyUri("PlaceWithFavourite");
			}else if("hotel".equals(type)){
				uri = DataContents.getAnyUri("HotelWithFavourite");
			}else if("restaurant".equals(type)){
				uri = DataContents.getAnyUri("RestaurantWithFavourite");
			}else if("cruise".equals(type)){
				uri = DataContents.getAnyUri("CruiseWithFavourite");
			}
			if(uri!=null){
				String[] args = new String[]{language,String.valueOf(cityId),String.valueOf(userid)};
				if(selectionArgs!=null){
					args = new String[selectionArgs.length+3];
					args[0] = language;
					args[1] = String.valueOf(cityId);
					args[2] = String.valueOf(userid);
					for(int i=0;i<selectionArgs.length;i++){
						args[i+3] = selectionArgs[i];
					}
				}
				cursor = context.getContentResolver().query(uri, null, selection, args, sortOrder);
			}
		}else{
			if("place".equals(type)){
				uri = DataContents.getAnyUri("Place");
			}else if("hotel".equals(type)){
				uri = DataContents.getAnyUri("Hotel");
			}else if("restaurant".equals(type)){
				uri = DataContents.getAnyUri("Restaurant");
			}else if("cruise".equals(type)){
				uri = DataContents.getAnyUri("Cruise");
			}
			if(uri!=null){
				String[] args = new String[]{language,String.valueOf(cityId)};
				if(selectionArgs!=null){
					args = new String[selectionArgs.length+2];
					args[0] = language;
					args[1] = String.valueOf(cityId);
					for(int i=0;i<selectionArgs.length;i++){
						args[i+2] = selectionArgs[i];
					}
				}
				cursor = context.getContentResolver().query(uri, null, selection, args, sortOrder);
			}
		}
		return cursor;
	}
	
	/**
	 * True when any trip-plan item has this type and reference id. A successful moveToFirst
	 * already means the count is above zero.
	 */
	public static boolean isInTripPlan(Context context, String type, long refid){
		boolean isInTripList = false;
		
    	String selection = "`type` IS ? AND `refrenceid` IS ?";
        String[] selectionArgs = new String[]{type,String.valueOf(refid)};
        Cursor cursor = context.getContentResolver().query(DataContents.TABLE_TRIPPLAN_ITEM.getUri(), null, selection, selectionArgs, null);
        if(cursor!=null){
        	if(cursor.moveToFirst()){
            	int rowCount = cursor.getCount();
        		if(rowCount>0){
        			isInTripList = true;
        		}else{
        			isInTripList = false;
        		}
        	}
        	cursor.close();
        }
        return isInTripList;
	}
	
	public static boolean isInFavorite(Context context, String type, long refid){
		boolean isInFavoriteList = false;
		boolean isLoggedIn = Common.isLoggedIn(context);
    	String selection = "`type` IS ? AND `refrenceid` IS ?";
        String[] selectionArgs = new String[]{type,String.valueOf(refid)};
        // When logged out, a favourite from any user counts; when logged in, only this user's
        // favourites count.
        if(isLoggedIn){
        	long userid = Common.getCurrentLogin(context).getLong("id");
        	selection += " AND `userid` IS ?";
        	selectionArgs = new String[]{type,String.valueOf(refid),String.valueOf(userid)};
        }
        Cursor cursor = context.getContentResolver().query(DataContents.TABLE_FAVOURITE.getUri(), null, selection, selectionArgs, null);
        if(cursor!=null){
        	if(cursor.moveToFirst()){
            	int rowCount = cursor.getCount();
        		if(rowCount>0){
        			isInFavoriteList = true;
        		}else{
        			isInFavoriteList = false;
        		}
        	}
        	cursor.close();
        }
        return isInFavoriteList;
	}
	
	/**
	 * For each category row, counts that category's rows for the given city and records 1 if there
	 * are rows, or 0 if there are none. The status row has title = category type, type =
	 * "<type>_<id>" (for example "Hotel_3"), channel "citydata" and reference id = cityId. Rows
	 * with no `_id` column, or with a type outside the four listed, are skipped.
	 */
	public static void updateCityDataStatus(Context context, long cityId){
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(DataContents.TABLE_CATEGORY.getUri(), null, null, null, null);
		if(cursor!=null){
			if(cursor.moveToFirst()){
				for(int i=0;i<cursor.getCount();i++){
					if(cursor.moveToPosition(i)){
						long categoryId = -1;
						String categoryType = null,categoryName = null;
						
						int columnIdx = -1;
						
						columnIdx = cursor.getColumnIndex("_id");
						if(columnIdx!=-1){
							categoryId = cursor.getLong(columnIdx);
							
							columnIdx = cursor.getColumnIndex("type");
							if(columnIdx!=-1){
								categoryType = cursor.getString(columnIdx);
							}
							categoryName = categoryType+"_"+categoryId;
							
							String tableName = null;
							if("Place".equals(categoryType)){
								tableName = DataContents.TABLE_PLACE.getTableName();
							}else if("Hotel".equals(categoryType)){
								tableName = DataContents.TABLE_HOTEL.getTableName();
							}else if("Restaurant".equals(categoryType)){
								tableName = DataContents.TABLE_RESTAURANT.getTableName();
							}else if("Cruise".equals(categoryType)){
								tableName = DataContents.TABLE_CRUISE.getTableName();
							}
							
							if(tableName!=null){
								Bundle extra = new Bundle();
								// Cruise rows are counted by city only; the other types are also
								// filtered by category id.
								if("Cruise".equals(categoryType)){
									extra.putString("selection", "`cityid` IS ?");
									extra.putStringArray("selectionArgs", new String[]{String.valueOf(cityId)});
								}else{
									extra.putString("selection", "`categoryid` IS ? AND `cityid` IS ?");
									extra.putStringArray("selectionArgs", new String[]{String.valueOf(categoryId),String.valueOf(cityId)});
								}
								Bundle info = resolver.call(DataContents.CONTENT_URI, "getCount", tableName, extra);
								boolean hasData = (info.getInt("result", 0)>0);
								DataUtils.updateDownloadStatus(context, categoryType, categoryName, "citydata", cityId, "", hasData?1:0);
							}
						}
					}
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Updates or inserts one download-info row matched on type and channel, plus reference id when
	 * refrenceId is above 0. When refrenceId is 0 or less, rows match whatever their reference id,
	 * yet the given value is still written. If several rows match, only the first is updated.
	 */
	public static void updateDownloadStatus(Context context, String title, String type, String channel, long refrenceId, String message, int status){
		ContentResolver resolver = context.getContentResolver();
		long id = -1;
		String selection = "`type` IS ? AND `channel` IS ?";
		String[] selectionArgs = new String[]{type,channel}; 
		if(refrenceId>0){
			selection += " AND `refrenceid` IS ?";
			selectionArgs = new String[]{type,channel,String.valueOf(refrenceId)};
		}
		Cursor cursor = resolver.query(DataContents.TABLE_APP_DOWNLOAD_INFO.getUri(), null, selection, selectionArgs, null);
		if(cursor!=null){
			if(cursor.moveToFirst()){
				int columnIdx = cursor.getColumnIndex(BaseColumns._ID);
				if(columnIdx!=-1){
					id = cursor.getLong(columnIdx);
				}
			}
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("title", title);
        values.put("type", type);
        values.put("channel",channel);
        values.put("refrenceid",refrenceId);
        values.put("message",message);
        values.put("status",status);
        // An id of 0 or more means a row was found, so that row is updated by `_id`; otherwise a
        // new row is inserted.
        if(id > -1){
        	selection = "`_id` IS ?";
			resolver.update(DataContents.TABLE_APP_DOWNLOAD_INFO.getUri(), values, selection, new String[]{String.valueOf(id)});
        }else{
        	resolver.insert(DataContents.TABLE_APP_DOWNLOAD_INFO.getUri(), values);
        }
	}
	
}
