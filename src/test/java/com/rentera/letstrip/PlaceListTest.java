/*
 * Tests the category list screen under Robolectric. Each test opens MainActivity, clicks a
 * category button and builds PlaceListActivity from the intent it started. The list is then read
 * as "title distance" strings taken from the RecyclerView's attached child views. Because
 * rebinding can replace those views, the helpers read them again after every main-looper idle
 * instead of keeping references. The tests cover the three sort modes in the toolbar dialog,
 * favourites kept per logged-in user, the location permission request and the distance text,
 * promoted rows, the header ad, and each row's popup-menu actions.
 */
package com.rentera.letstrip;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.rentera.letstrip.activity.AddTripPlanActivity;
import com.rentera.letstrip.activity.MainActivity;
import com.rentera.letstrip.activity.PlaceListActivity;
import com.rentera.letstrip.data.DataUtils;
import com.s16.widget.FindLocationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: a category's list (PlaceListActivity, PlaceListFragment, MainListAdapter). */
public class PlaceListTest extends AppTestBase {

    @Test
    public void listsCategorySortedWithDistance() throws Exception {
        syncYangon();
        // A logged-in user is saved first so that the favourite toggle further down has a user to
        // record against.
        Common.saveLoginUser(app(), 1, "alice", "alice@example.com", 1, true);
        // The permission is granted and a GPS fix is set before the list opens, so the list shows
        // distances straight away and keeps findLocationView hidden.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocation(16.78, 96.16);
        PlaceListActivity list = open(R.id.actionCruise);
        assertEquals("Cruises", list.getSupportActionBar().getTitle());
        assertEquals(View.GONE, list.findViewById(R.id.findLocationView).getVisibility());
        // Mode 0 is the default order, and it puts the 578km cruise first, so it is not a distance
        // order.
        assertEquals("[Ayeyarwady Day Cruise 578km, Yangon River Dinner Cruise 1km]", rows(list).toString());
        // Mode 1 orders by distance, nearest first: the 1km cruise moves above the 578km one.
        assertEquals("[Yangon River Dinner Cruise 1km, Ayeyarwady Day Cruise 578km]", sort(list, 1).toString());
        // For mode 2 the test checks only that the row is still listed, then checks that the
        // chosen mode was persisted through Common.getSortMode.
        assertTrue(sort(list, 2).contains("Ayeyarwady Day Cruise 578km"));
        assertEquals(2, Common.getSortMode(list));
        // Going back to mode 0 restores the starting order, so changing the mode does not leave
        // the list sorted.
        assertEquals("[Ayeyarwady Day Cruise 578km, Yangon River Dinner Cruise 1km]", sort(list, 0).toString());

        // The click is stored at once, as DataUtils.isInFavorite confirms before any idle; the
        // idle that follows lets the adapter rebind.
        row(list, "Yangon River Dinner Cruise").findViewById(R.id.actionItemFavorite).performClick();
        assertTrue(DataUtils.isInFavorite(list, "cruise", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The row is looked up again after the idle because the rebound child view may not be the
        // one that was clicked.
        Checkable favourite = row(list, "Yangon River Dinner Cruise").findViewById(R.id.actionItemFavorite);
        assertTrue(favourite.isChecked());
        ((View) favourite).performClick();
        assertFalse(DataUtils.isInFavorite(list, "cruise", 1));

        // no map for a cruise
        assertEquals("[Details, Add to trip plan]", popup(row(list, "Yangon River Dinner Cruise"), "Add to trip plan").toString());
        // Choosing "Add to trip plan" starts AddTripPlanActivity with the item's id and its
        // category type as extras.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AddTripPlanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getLongExtra("id", 0));
        assertEquals("cruise", intent.getStringExtra("categoryType"));
    }

    @Test
    public void promotedRowsHeaderAdAndLocationPermission() throws Exception {
        // No user is logged in here, and the location permission is not granted when the hotel
        // list opens.
        syncYangon();
        PlaceListActivity hotels = open(R.id.actionHotel);
        assertEquals(View.VISIBLE, row(hotels, "Riverside Inn").findViewById(R.id.frameItemPromotion).getVisibility());
        assertEquals(View.GONE, row(hotels, "Golden Lotus Hotel").findViewById(R.id.frameItemPromotion).getVisibility());
        assertEquals(View.GONE, row(hotels, "Riverside Inn").findViewById(R.id.actionItemFavorite).getVisibility());
        // For hotels the whole container around the header ad image is hidden, not just the image
        // itself.
        assertEquals(View.GONE, ((View) hotels.findViewById(R.id.imageRecyclerViewAds).getParent()).getVisibility());

        // without the permission the list asks for it and shows no distance until it is granted
        assertEquals(View.VISIBLE, hotels.findViewById(R.id.findLocationView).getVisibility());
        // The list asked for the permission with FindLocationView's request code, so the same code
        // is passed to the result callback below.
        assertEquals(FindLocationView.REQUEST_LOCATION_PERMISSION, shadowOf(hotels).getLastRequestedPermission().requestCode);
        // With no location the distance text is empty, so each entry is the title plus a trailing
        // space, e.g. "Riverside Inn ".
        assertEquals("[Golden Lotus Hotel , Riverside Inn ]", rows(hotels).toString());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is set close to Golden Lotus Hotel, which gives 53m for it against 3km for
        // Riverside Inn.
        setLocation(16.7810, 96.1595);
        // The test calls the permission callback itself, with an empty permissions array and a
        // single granted result.
        hotels.onRequestPermissionsResult(FindLocationView.REQUEST_LOCATION_PERMISSION, new String[0],
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The idle lets the list hide findLocationView and rebind its rows with distances before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hotels.findViewById(R.id.findLocationView).getVisibility());
        assertEquals("[Golden Lotus Hotel 53m, Riverside Inn 3km]", rows(hotels).toString());

        // a list header ad for places
        PlaceListActivity pagodas = open(R.id.actionPlacePagoda);
        assertEquals(View.VISIBLE, ((View) pagodas.findViewById(R.id.imageRecyclerViewAds).getParent()).getVisibility());
        // Place rows offer "Show on map" where cruise rows offer "Add to trip plan"; choosing
        // Details starts an activity carrying the place's id.
        assertEquals("[Details, Show on map]", popup(row(pagodas, "Sule Pagoda"), "Details").toString());
        assertEquals(2, shadowOf(pagodas).getNextStartedActivity().getLongExtra("id", 0));
    }

    @Test
    public void anotherUsersFavouriteStaysListedUnchecked() throws Exception {
        syncYangon();
        Common.saveLoginUser(app(), 2, "bob", "bob@example.com", 1, true);
        // While the second user is logged in, cruise 1 is saved as that user's favourite.
        assertTrue(DataUtils.saveUserFavorite(app(), 1, "cruise", false));
        Common.saveLoginUser(app(), 1, "alice", "alice@example.com", 1, true);
        PlaceListActivity list = open(R.id.actionCruise);
        // Two rows, as in the first test, so another user's favourite neither hides the row nor
        // adds one.
        assertEquals(2, rows(list).size());
        assertFalse(((Checkable) row(list, "Yangon River Dinner Cruise").findViewById(R.id.actionItemFavorite)).isChecked());
    }

    /**
     * Clicking the category button only starts an intent; building PlaceListActivity from that
     * intent passes the category's extras on. The idle after setup runs any work posted during
     * setup before rows are read.
     */
    private static PlaceListActivity open(int category) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(category).performClick();
        PlaceListActivity list = Robolectric.buildActivity(PlaceListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Chooses a sort mode in the sorting dialog and gives the rows. */
    private static List<String> sort(PlaceListActivity list, int mode) {
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sort, 0);
        // The idle lets the sort dialog show, so ShadowDialog.getLatestDialog() returns it; the
        // mode is used as the item's position in the dialog's list.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, 0);
        // The list is read only after this idle, once it has been re-sorted.
        shadowOf(Looper.getMainLooper()).idle();
        return rows(list);
    }

    /** Title and distance of each row. */
    private static List<String> rows(PlaceListActivity list) {
        // Only children attached to the RecyclerView are read, so rows scrolled out of view are
        // not included.
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(text(recycler.getChildAt(i), R.id.textItemTitle) + " " + text(recycler.getChildAt(i), R.id.textItemDistance));
        }
        return rows;
    }

    /**
     * Returns the child at the same index as the first entry starting with the title plus a space.
     * The space keeps a title from matching a longer title that begins with it. If no entry
     * matches, rows.get throws IndexOutOfBoundsException.
     */
    private static View row(PlaceListActivity list, String title) {
        List<String> rows = rows(list);
        int i = 0;
        while (!rows.get(i).startsWith(title + " ")) {
            i++;
        }
        return ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(i);
    }

    /** Opens a row's popup menu, chooses an item and gives the items shown. */
    private static List<String> popup(View row, String choice) {
        // The more button opens a popup window whose content is a ListView; the idle lets it show,
        // so getLatestPopupWindow returns it.
        row.findViewById(R.id.actionItemMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(menu.getAdapter().getItem(i).toString());
        }
        // The item is clicked only after all labels are collected, so the returned list is the
        // full menu as it was shown.
        menu.performItemClick(null, items.indexOf(choice), 0);
        return items;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Sets only the GPS provider's last known location. The tests call this before the list opens
     * or before the permission result, so the fix is already there when distances are worked out.
     */
    private static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The syncs that choosing Yangon on the home screen runs. */
}
