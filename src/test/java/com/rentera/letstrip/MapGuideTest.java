/*
 * Checks which markers the map guide puts on the Google Map and where it points the camera. The
 * guide is opened both from the main screen and from a single list item's popup menu. The map
 * helper obtains the GoogleMap through getMapAsync. markers reduces each marker to "title -
 * snippet" so that a whole map compares as one string.
 */
package com.rentera.letstrip;

import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rentera.letstrip.activity.MainActivity;
import com.rentera.letstrip.activity.MapGuideActivity;
import com.rentera.letstrip.activity.PlaceListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the map guide's markers on the map stand-in. */
public class MapGuideTest extends AppTestBase {

    @Test
    public void marksCityPlacesAroundTheirCentre() throws Exception {
        syncYangon();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.actionMapGuide).performClick();
        // The guide is built from the intent the main screen started, so it receives whatever
        // extras that action puts on it.
        GoogleMap map = map(Robolectric.buildActivity(MapGuideActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get());
        // places of category 1 (pagodas), hotels and restaurants of the city, and every cruise
        assertEquals("[Shwedagon Pagoda - Pagoda, Sule Pagoda - Pagoda, Golden Lotus Hotel - Hotel, Riverside Inn - Hotel,"
                + " Lucky Seven Tea House - Restaurant, Shan Noodle House - Restaurant,"
                + " Yangon River Dinner Cruise - cruise, Ayeyarwady Day Cruise - cruise]", markers(map).toString());
        LatLng centre = map.getCamera().getTarget();
        assertEquals(17.4336, centre.latitude, 0.0001);
        assertEquals(96.1419, centre.longitude, 0.0001);
        assertEquals(10, map.getCamera().getZoom(), 0);

        // the same rows in Burmese, the service's Zawgyi titles shown as Unicode
        Common.setCurrentLanguage(app(), "my-mm");
        // This guide is built without an intent, so it opens with no extras. Only the first title
        // and the marker count are checked in the new language.
        map = map(Robolectric.buildActivity(MapGuideActivity.class).setup().get());
        assertEquals("ရွှေတိဂုံ စေတီတော် - Pagoda", markers(map).get(0));
        assertEquals(8, markers(map).size());
    }

    @Test
    public void marksTheOneItemOfTheList() throws Exception {
        syncYangon();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.actionHotel).performClick();
        PlaceListActivity list = Robolectric.buildActivity(PlaceListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The list's rows appear through posted work, so the main looper is idled before the more
        // action is looked up. Idling again after the click lets the popup appear.
        shadowOf(Looper.getMainLooper()).idle();
        // findViewById returns the first matching view, so this opens the menu of the first row.
        list.findViewById(R.id.actionItemMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Details, Show on map
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        GoogleMap map = map(Robolectric.buildActivity(MapGuideActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get());
        // Opened from one row, the guide shows only that row's marker and centres the camera on
        // it, compared with no tolerance.
        assertEquals("[Golden Lotus Hotel - Hotel]", markers(map).toString());
        assertEquals(16.7810, map.getCamera().getTarget().latitude, 0);
        assertEquals(96.1590, map.getCamera().getTarget().longitude, 0);
    }

    private static GoogleMap map(MapGuideActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // Idling the main looper delivers the onMapReady callback; if the callback never runs,
        // map[0] stays null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static List<String> markers(GoogleMap map) {
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            markers.add(marker.getTitle() + " - " + marker.getSnippet());
        }
        return markers;
    }
}
