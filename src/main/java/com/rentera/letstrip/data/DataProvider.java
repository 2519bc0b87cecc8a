/*
 * Serves the app's content queries from SQLite by routing each request on its URI type. On
 * database creation it builds the item view, and on upgrade it drops that view. MATCH_ANY and
 * MATCH_SEARCH requests take SQL text from QueryStringContents, chosen by the URI's `method` query
 * parameter. MATCH_DISTINCT and MATCH_LAST_UPDATE build SQL here against the URI's table. Every
 * other URI goes to the base class.
 */
package com.rentera.letstrip.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.s16.app.LocationUtils;
import com.s16.data.DataTable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataProvider extends DataContents {
	protected static final String TAG = DataProvider.class.getSimpleName();
	
	// SQLite Methods
	@Override
	protected void onCreateHelper(SQLiteDatabase db) {
		// The view's SQL comes from QueryStringContents, so that class defines the view's columns.
		db.execSQL(QueryStringContents.getCreateItemView());
	}

	@Override
	protected void onUpdateHelper(SQLiteDatabase db, int oldVersion,int newVersion) {
		// Only the view is dropped in this step; no table is touched.
		db.execSQL("DROP VIEW IF EXISTS `view_placeitems`");
	}
	
	// Query Method Helper
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		int uriType = getUriType(uri);
		// The `method` parameter names the SQL builder to use, so one URI type covers many
		// queries.
		if(uriType==MATCH_ANY) {
			String method = uri.getQueryParameter("method");
			cursor = queryAny(method, selection, selectionArgs, sortOrder);
		}else if(uriType==MATCH_SEARCH) {
			String method = uri.getQueryParameter("method");
			cursor = querySearch(method, selection, selectionArgs, sortOrder);
		}else if(uriType==MATCH_DISTINCT) {
			SQLiteDatabase db = getDatabase();
			if(db != null) {
				DataTable table = getTable(uri);
				
				String[] columns = projection;
				
				if(columns == null) {
					columns = table.getColumnNames();
				}
				
				// The SELECT DISTINCT is wrapped so the outer select can add `rowid` as `_id`,
				// which Android cursor adapters need. For table `t` and columns a,b the text
				// becomes SELECT `rowid` AS `_id`, * FROM (SELECT DISTINCT a, b FROM t ...) T;
				String query = "SELECT `rowid` AS `_id`, * FROM (";
				query += SQLiteQueryBuilder.buildQueryString(true, table.getTableName(), columns, selection, null, null, sortOrder, null);
				query += ") T;";
				
				cursor = db.rawQuery(query,selectionArgs);
			}
		}else if(uriType==MATCH_LAST_UPDATE) {
			SQLiteDatabase db = getDatabase();
			if(db != null) {
				DataTable table = getTable(uri);
				
				if(projection == null) {
					table.getColumnNames();
				}
				
				// Returns one row: a constant `_id` of 1 and the newest `updated_date` in the
				// table. The selection and sort order are not used in this SQL.
				String query = "SELECT 1 AS `_id`, MAX(`updated_date`) AS `updated_date` FROM `"+table.getTableName()+"` LIMIT 1;";
				cursor = db.rawQuery(query,selectionArgs);
			}
		}else{
			cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
		
		return cursor;
	}
	
	/**
	 * For "Nearest", selectionArgs holds latitude, longitude, radius, a fourth value passed to
	 * queryNearest and an optional fifth id to exclude. Any other method passes the first two args
	 * to querySearch. Returns null when fewer than two args are given or there is no database.
	 */
	protected Cursor querySearch(String method, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		
		if(selectionArgs != null && selectionArgs.length>=2){
			QueryStringContents queryContent = new QueryStringContents();
			String query = null;
			if("Nearest".equals(method)){
				float latitude = Float.parseFloat(selectionArgs[0]);
				float longitude = Float.parseFloat(selectionArgs[1]);
				float radius = Float.parseFloat(selectionArgs[2]);
				// bounding box corners at north, east, south and west of the center
				double[] N = LocationUtils.calculateDerivedPosition(latitude, longitude, radius * 1.0d, 0d);
				double[] E = LocationUtils.calculateDerivedPosition(latitude, longitude, radius * 1.0d, 90d);
				double[] S = LocationUtils.calculateDerivedPosition(latitude, longitude, radius * 1.0d, 180d);
				double[] W = LocationUtils.calculateDerivedPosition(latitude, longitude, radius * 1.0d, 270d);
				// Keeps rows strictly inside the box. Because the box is a square around the
				// centre, points near its corners can be farther away than the radius.
				String condition = " `latitude` > "+String.valueOf(S[0])+" AND `latitude` < "+String.valueOf(N[0])+" AND `longitude` < "+String.valueOf(E[1])+" AND `longitude` > "+String.valueOf(W[1])+"";
				if(selectionArgs.length==5){
					// The id is parsed as a long before it goes into the SQL text, so only a
					// number is written there. A non-numeric value throws NumberFormatException.
					condition += " AND `_id` IS NOT  "+String.valueOf(Long.parseLong(selectionArgs[4].trim()))+"";
				}
				query = queryContent.queryNearest(condition,selectionArgs[3]);
			}else{
				query = queryContent.querySearch(selectionArgs[0], selectionArgs[1]);
			}
			SQLiteDatabase db = getDatabase();
			if(db==null)return null;
			// The values are already written into the SQL text, so no bind arguments are passed.
			result = db.rawQuery(query,null);
		}
		
		return result;
	}
	
	/**
	 * Finds a public method named "query"+method that takes two Strings. For example, "Place"
	 * calls queryPlace(selection, sortOrder), and the returned SQL runs with selectionArgs as bind
	 * values. If reflection fails, the stack trace is printed, the query stays null and the result
	 * is null.
	 */
	protected Cursor queryAny(String method, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		
		if(TextUtils.isEmpty(method)) return null;
		
		String query = null;
		QueryStringContents queryContent = new QueryStringContents();
		try {
			Method call = QueryStringContents.class.getMethod("query"+method,new Class[]{String.class,String.class});
			if(call!=null){
				query = (String) call.invoke(queryContent, selection, sortOrder);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// A null or empty SQL string gives a null cursor.
		if(!TextUtils.isEmpty(query)){
			SQLiteDatabase db = getDatabase();
			if(db==null)return null;
			result = db.rawQuery(query,selectionArgs);
		}
		return result;
	}
}
