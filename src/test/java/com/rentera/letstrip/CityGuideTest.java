/*
 * Checks the city guide screen, MainActivity, in two ways. One test reaches it from the home
 * screen's city picker and checks a guest's view: title, expandable overview, category buttons,
 * banner slider and toolbar. The other sets a logged-in user, language and city directly and
 * checks what a signed-in user gets. The data comes from services run through the inherited
 * runStartedServices, whose return value the tests compare as a count. Two helpers read a
 * TextView's text and search the banner slider for a title.
 */
package com.rentera.letstrip;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.rentera.letstrip.activity.AddCheckInActivity;
import com.rentera.letstrip.activity.HomeActivity;
import com.rentera.letstrip.activity.MainActivity;
import com.rentera.letstrip.activity.MapGuideActivity;
import com.rentera.letstrip.activity.ProfilesActivity;
import com.rentera.letstrip.activity.SearchActivity;
import com.rentera.letstrip.sync.SyncUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the city guide (MainActivity) of the city chosen on the home screen. */
public class CityGuideTest extends AppTestBase {

    @Test
    public void choosesCityAndShowsItsGuide() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The services the home screen started are run before the picker opens. Choosing a city
        // then starts exactly one more, asserted just below.
        runStartedServices();
        home.findViewById(R.id.textSelectCities).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(1, runStartedServices());
        // The guide is built from the intent the home screen started, so it receives whatever that
        // intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        assertEquals("Yangon", text(main, R.id.textMainTitleCity));
        assertTrue(text(main, R.id.textMainOverview).startsWith("Yangon is the largest city of the country"));
        TextView readMore = main.findViewById(R.id.actionReadMore);
        readMore.performClick();
        // Each toggle is checked after a second of looper time, letting delayed work finish.
        // Expanded means Integer.MAX_VALUE lines; collapsed means 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Read less", readMore.getText().toString());
        assertEquals(Integer.MAX_VALUE, ((TextView) main.findViewById(R.id.textMainOverview)).getMaxLines());
        readMore.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Read more", readMore.getText().toString());
        assertEquals(3, ((TextView) main.findViewById(R.id.textMainOverview)).getMaxLines());

        // Yangon has pagodas and a jetty but nothing to photograph and no attraction
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionPlacePagoda).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionPlaceJetty).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.actionPlaceToPhotograph).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.actionPlaceAttraction).getVisibility());

        // the two running banners of the service, not the expired one
        assertEquals(View.GONE, main.findViewById(R.id.imageMainTop).getVisibility());
        assertTrue(shows(main, "Golden Lotus Hotel - 20% off"));
        assertTrue(shows(main, "River Dinner Cruise"));
        assertFalse(shows(main, "Old season sale"));

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // A guest has no profiles menu item and no check-in button, yet search and map guide still
        // start their screens.
        assertFalse(menu.findItem(R.id.action_profiles).isVisible());
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        menu.performIdentifierAction(R.id.action_search, 0);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.actionMapGuide).performClick();
        assertEquals(MapGuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInUserGetsProfileAndCheckIn() throws Exception {
        // Login, language and city are set directly rather than through the home screen. A sync is
        // then requested and the services it starts are run.
        Common.saveLoginUser(app(), 1, "alice", "alice@example.com", 1, true);
        Common.setCurrentLanguage(app(), "my-mm");
        Common.saveCurrentCity(app(), 2, "Mandalay");
        SyncUtils.runSyncService(app(), null);
        runStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Mandalay", text(main, R.id.textMainTitleCity));
        // Trimmed, so that whitespace around the overview text does not affect the comparison.
        assertEquals("မန္တလေး သည် ဧရာဝတီ မြစ်ကမ်း ရှိ ရွှေမြို့တော် ဖြစ်သည်။", text(main, R.id.textMainOverview).trim());
        // the city's data not downloaded yet: every category offered
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionPlaceAttraction).getVisibility());

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Signed in, the profiles item shows and opens ProfilesActivity, and the floating button
        // starts AddCheckInActivity.
        assertTrue(menu.findItem(R.id.action_profiles).isVisible());
        menu.performIdentifierAction(R.id.action_profiles, 0);
        assertEquals(ProfilesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fab).performClick();
        Intent checkIn = shadowOf(main).getNextStartedActivity();
        assertEquals(AddCheckInActivity.class.getName(), checkIn.getComponent().getClassName());
    }

    private static boolean shows(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
        // a banner title found anywhere in the slider counts.
        main.findViewById(R.id.slider).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
