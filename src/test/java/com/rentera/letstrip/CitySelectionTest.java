/*
 * Covers the home screen's city picker, an AlertDialog list whose rows carry either a download
 * icon or a check mark. Picking a city saves it and starts MainActivity. For a city not yet
 * downloaded, picking also starts a sync that fills in its places. openPicker taps the city label
 * and returns the dialog's list, and pick clicks a row and drains the main looper. icon reads a
 * row's right-hand drawable. The tests run the started services themselves and count them to see
 * whether a fetch happened.
 */
package com.rentera.letstrip;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.rentera.letstrip.activity.HomeActivity;
import com.rentera.letstrip.activity.MainActivity;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.DataUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CitySelectionTest extends AppTestBase {

    @Test
    public void choosingACitySyncsItOnce() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Launching the home screen starts one service of its own, which is run here so later
        // counts cover only the pick.
        assertEquals(1, runStartedServices());

        ListView cities = openPicker(home);
        // Three cities are offered; position 1 is Mandalay, saved with id 2.
        assertEquals(3, cities.getCount());
        assertEquals(R.drawable.ic_file_download, icon(cities, 1));
        pick(cities, 1);
        assertEquals("Mandalay", ((TextView) home.findViewById(R.id.textSelectCities)).getText().toString());
        assertEquals(2L, Common.getCurrentCity(home).getLong("id"));
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Picking alone does not download; the city is marked downloaded only once the started
        // service runs.
        assertFalse(DataUtils.isCityDownloaded(home, 2));

        assertEquals(1, runStartedServices());
        assertTrue(DataUtils.isCityDownloaded(home, 2));
        // Mandalay's download brings two places.
        assertEquals(2, app().getContentResolver().query(DataContents.TABLE_PLACE.getUri(), null,
                "`cityid` IS 2", null, null).getCount());

        // a downloaded city shows its mark and is not fetched again
        cities = openPicker(home);
        assertEquals(R.drawable.ic_check_circle, icon(cities, 1));
        pick(cities, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Zero services means the downloaded city is not fetched again.
        assertEquals(0, runStartedServices());
    }

    /** The picker, open while the screen rotates, still shows and saves the city chosen after it. */
    @Test
    public void choosingACityAfterARotation() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        runStartedServices();
        openPicker(controller.get());
        // recreate destroys and rebuilds the activity as a rotation would. The latest dialog is
        // the picker shown again, and picking from it must reach the new activity's label and the
        // saved city.
        HomeActivity home = controller.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        assertEquals("Mandalay", ((TextView) home.findViewById(R.id.textSelectCities)).getText().toString());
        assertEquals(2L, Common.getCurrentCity(home).getLong("id"));
    }

    /** A second city chosen after a first one gets its own places, though its rows are older than the first city's. */
    @Test
    public void aSecondCityGetsItsOwnRows() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        runStartedServices();
        // Position 1 then position 2, which is the city with id 3, as the isCityDownloaded check
        // shows.
        pick(openPicker(home), 1);
        runStartedServices();
        pick(openPicker(home), 2);
        runStartedServices();
        assertTrue(DataUtils.isCityDownloaded(home, 3));
        assertEquals(2, app().getContentResolver().query(DataContents.TABLE_PLACE.getUri(), null,
                "`cityid` IS 3", null, null).getCount());
    }

    private static ListView openPicker(HomeActivity home) throws Exception {
        home.findViewById(R.id.textSelectCities).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((AlertDialog) dialog).getListView();
    }

    private static int icon(ListView cities, int position) {
        TextView row = (TextView) cities.getAdapter().getView(position, null, cities);
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
        // drawable. The shadow reports the resource it was created from.
        return shadowOf(row.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    private static void pick(ListView cities, int position) {
        // Passing the adapter's item id gives the listener the same id a real tap would. Idling
        // then runs work posted by the click before the test checks.
        cities.performItemClick(null, position, cities.getItemIdAtPosition(position));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
