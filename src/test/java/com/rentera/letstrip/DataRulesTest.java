/*
 * Checks low-level data rules with no screens involved. It covers inserts and bulk inserts through
 * the app's content provider, along with the provider's getCount and getId calls, and the MIME
 * type of the search URI. It also checks the column set and typing of JSONArrayCursor,
 * ConvertUtils on null dates, 0/1 flags and empty numbers, and the distance and position math in
 * LocationUtils and Common. The tests are independent of each other. The city helper builds rows
 * with an explicit _id.
 */
package com.rentera.letstrip;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.helper.ConvertUtils;
import com.s16.app.LocationUtils;
import com.s16.data.DataTable;
import com.s16.data.JSONArrayCursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the start rests on: the local provider, the service's cursor, distances. */
public class DataRulesTest extends AppTestBase {

    /**
     * An _id of -1 is used below where the provider is expected to assign an id itself.
     */
    private static ContentValues city(long id, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        return values;
    }

    @Test
    public void providerAutoIdReplaceAndCalls() {
        ContentResolver resolver = app().getContentResolver();
        // Two inserts with _id -1 must get two different generated ids.
        long first = ContentUris.parseId(resolver.insert(DataContents.TABLE_CITY.getUri(), city(-1, "A")));
        long second = ContentUris.parseId(resolver.insert(DataContents.TABLE_CITY.getUri(), city(-1, "B")));
        assertNotEquals(first, second);

        // The row with first's id replaces "A" with "A2" instead of failing, and id 40 is a new
        // row, so both count, giving 2. Sorted by _id, the titles read A2, B, C.
        assertEquals(2, resolver.bulkInsert(DataContents.TABLE_CITY.getUri(),
                new ContentValues[] { city(first, "A2"), city(40, "C") }));
        Cursor cursor = resolver.query(DataContents.TABLE_CITY.getUri(), new String[] { "title" }, null, null, "_id");
        ArrayList<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        assertEquals(Arrays.asList("A2", "B", "C"), titles);

        Bundle extras = new Bundle();
        extras.putString("selection", "title = ?");
        extras.putStringArray("selectionArgs", new String[] { "C" });
        // getCount with the "city" argument counts rows that match the selection in the extras;
        // null extras count every row, 3 here. getId returns the matching _id (40) and 0 when
        // nothing matches.
        assertEquals(1, resolver.call(DataContents.TABLE_CITY.getUri(), "getCount", "city", extras).getInt("result"));
        assertEquals(3, resolver.call(DataContents.TABLE_CITY.getUri(), "getCount", "city", null).getInt("result"));
        assertEquals(40L, resolver.call(DataContents.TABLE_CITY.getUri(), "getId", "city", extras).getLong("result"));
        extras.putStringArray("selectionArgs", new String[] { "none" });
        assertEquals(0L, resolver.call(DataContents.TABLE_CITY.getUri(), "getId", "city", extras).getLong("result"));
    }

    @Test
    public void searchUriIsTypedAsADirectory() {
        // The search URI is typed as a directory of rows, not as a single item.
        assertEquals(ContentResolver.CURSOR_DIR_BASE_TYPE, app().getContentResolver().getType(DataContents.getSearchUri()));
    }

    @Test
    public void jsonCursorTypesAndText() throws Exception {
        // Row one has a string id "7" and a float rate, and row two has a numeric id and an
        // explicit null. Columns are the union of keys in order of first appearance. getLong
        // parses "7", getInt truncates 4.5 to 4, and row two's absent name reads as NULL, like the
        // explicit null.
        JSONArray rows = new JSONArray("[{\"id\":\"7\",\"rate\":4.5,\"name\":\"x\"},{\"id\":8,\"note\":null}]");
        JSONArrayCursor cursor = new JSONArrayCursor(rows);
        assertArrayEquals(new String[] { "id", "rate", "name", "note" }, cursor.getColumnNames());
        cursor.moveToFirst();
        assertEquals(7L, cursor.getLong(0));
        assertEquals(4, cursor.getInt(1));
        assertEquals(Cursor.FIELD_TYPE_FLOAT, cursor.getType(1));
        assertEquals(Cursor.FIELD_TYPE_STRING, cursor.getType(2));
        cursor.moveToNext();
        assertEquals("8", cursor.getString(0));
        assertEquals(Cursor.FIELD_TYPE_NULL, cursor.getType(2));
        assertEquals(Cursor.FIELD_TYPE_NULL, cursor.getType(3));

        // toString gives a JSON object whose "d" array holds both rows, and respond returns the
        // same text under key "d".
        JSONObject text = new JSONObject(cursor.toString());
        assertEquals(2, text.getJSONArray("d").length());
        assertEquals(cursor.toString(), cursor.respond(Bundle.EMPTY).getString("d"));
    }

    /** A NULL date column, a 0/1 flag and an empty number convert without failing the whole row. */
    @Test
    public void convertsNullDatesFlagsAndEmptyNumbers() throws Exception {
        MatrixCursor user = new MatrixCursor(new String[] { "id", "username", "dob" });
        user.addRow(new Object[] { 1, "alice", null });
        user.moveToFirst();
        // The null dob is left out of the values rather than stored or made to fail the row.
        ContentValues values = ConvertUtils.cursorToContentValues(DataContents.TABLE_REGISTER_USER, user);
        assertEquals("alice", values.getAsString("username"));
        assertFalse(values.containsKey("dob"));

        DataTable table = DataTable.newInstance(DataContents.CONTENT_URI, "flags")
                .addColumn("open", "BOOLEAN").addColumn("closed", "BOOLEAN").addColumn("rate", "INTEGER");
        // 1 and 0 in BOOLEAN columns become true and false, and an empty string in an INTEGER
        // column becomes -1.
        values = ConvertUtils.jsonObjectToContentValues(table, new JSONObject("{\"open\":1,\"closed\":0,\"rate\":\"\"}"));
        assertEquals(Boolean.TRUE, values.getAsBoolean("open"));
        assertEquals(Boolean.FALSE, values.getAsBoolean("closed"));
        assertEquals(-1L, (long) values.getAsLong("rate"));
    }

    @Test
    public void distances() {
        // Yangon to Mandalay, about 573 km
        int metres = LocationUtils.calculateDistance(16.8409, 96.1735, 21.9588, 96.0891);
        // The allowed range is 565 to 575 km.
        assertEquals(570000, metres, 5000);
        // 0.01° of longitude at latitude 16.84° is about 111320 × cos(16.84°) × 0.01 ≈ 1065 m,
        // shown rounded as "1km". 0.004° is about 426 m, shown in metres, and a null origin gives
        // an empty string.
        assertEquals("1km", Common.latLonToDistance(new double[] { 16.8409, 96.1735 }, 16.8409, 96.1835));
        assertTrue(Common.latLonToDistance(new double[] { 16.8409, 96.1735 }, 16.8409, 96.1775).matches("4\\d\\dm"));
        assertEquals("", Common.latLonToDistance((double[]) null, 16.8, 96.1));

        // Moving 1000 m at bearing 0, due north, must land within 2 m of that distance and keep
        // the longitude.
        double[] north = LocationUtils.calculateDerivedPosition(16.8409, 96.1735, 1000, 0);
        assertEquals(1000, LocationUtils.calculateDistance(16.8409, 96.1735, north[0], north[1]), 2);
        assertEquals(96.1735, north[1], 1e-6);
        // Two points give their midpoint, (11, 91), and an empty list gives null.
        double[] centre = LocationUtils.computeLatLngCenter(Arrays.asList(new double[] { 10, 90 }, new double[] { 12, 92 }));
        assertEquals(11, centre[0], 0.01);
        assertEquals(91, centre[1], 0.01);
        assertNull(LocationUtils.computeLatLngCenter(new ArrayList<double[]>()));
    }
}
