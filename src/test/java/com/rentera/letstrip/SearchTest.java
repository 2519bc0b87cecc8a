/*
 * Exercises place search over the synced Yangon data. It opens search from the main toolbar, reads
 * result rows with their category icons, taps a row into place details and clears back to
 * suggestions. It also matches Burmese titles under my-zg and my-mm, and loads nearby places for a
 * Burmese result. type sets the query and waits for the clear button to show, then rows reads the
 * RecyclerView's laid-out children. A row is read directly when it is a TextView, else through its
 * text1 child.
 */
package com.rentera.letstrip;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentera.letstrip.activity.MainActivity;
import com.rentera.letstrip.activity.PlaceDetailsActivity;
import com.rentera.letstrip.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: search (SearchActivity, SearchUiHelper) over the synced places. */
public class SearchTest extends AppTestBase {

    @Test
    public void searchesShowsNoResultAndClears() throws Exception {
        syncYangon();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The toolbar's search action only records an intent on the main activity; SearchActivity
        // is built from that intent.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Before typing, the suggestion ads frame is shown and the list holds the single
        // Suggestions near you row.
        assertEquals(View.VISIBLE, search.findViewById(R.id.frameSearchSuggestionAds).getVisibility());
        assertEquals("[Suggestions near you]", rows(search).toString());

        // The query an matches two places of different categories; each row's icon is compared by
        // the drawable resource it was created from.
        assertEquals("[Shan Noodle House, Yangon River Dinner Cruise]", type(search, "an").toString());
        RecyclerView recycler = search.findViewById(R.id.recyclerView);
        assertEquals(R.drawable.ic_restaurant, icon(recycler.getChildAt(0)));
        assertEquals(R.drawable.ic_cruise, icon(recycler.getChildAt(1)));
        // Tapping the first row starts details for restaurant 2, with the id and category type as
        // extras.
        recycler.getChildAt(0).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(PlaceDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getLongExtra("id", 0));
        assertEquals("restaurant", intent.getStringExtra("categoryType"));

        // An unmatched query leaves a single No result found row.
        assertEquals("[No result found.]", type(search, "zzz").toString());
        search.findViewById(R.id.search_clear).performClick();
        // Idling after the clear click lets the posted reset run: the field empties, the clear
        // button hides and the suggestions row returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) search.findViewById(R.id.search_view)).getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.search_clear).getVisibility());
        assertEquals("[Suggestions near you]", rows(search).toString());
    }

    @Test
    public void findsBurmeseRows() throws Exception {
        syncYangon();
        // The language is set before the screen is built; at 321 it is switched on the same
        // screen, and the next query runs with the new code.
        Common.setCurrentLanguage(app(), "my-zg");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals("[ေ႐ႊတိဂုံ ေစတီေတာ္]", type(search, "ေစတီ").toString());
        Common.setCurrentLanguage(app(), "my-mm");
        assertEquals("[ဆူးလေ ဘုရား]", type(search, "ဆူးေလ").toString());
    }

    /** The details of a Burmese row found by search show its nearby places (NearestPlacesManager). */
    @Test
    public void showsNearbyPlacesOfBurmeseRow() throws Exception {
        syncYangon();
        Common.setCurrentLanguage(app(), "my-mm");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, "ဆိပ္ကမ္း");
        ((RecyclerView) search.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The details screen is built from the intent the row click recorded.
        final PlaceDetailsActivity details = Robolectric.buildActivity(PlaceDetailsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.findViewById(R.id.layoutNearByLoading).getVisibility() == View.GONE;
            }
        });
        // Once the nearby-loading layout is GONE, the pager must be visible, so nearby places were
        // found for this Burmese row.
        assertEquals(View.VISIBLE, details.findViewById(R.id.viewPagerNearBy).getVisibility());
    }

    /** Types the text and waits for the search to end; gives the rows. */
    private static List<String> type(final SearchActivity search, String text) throws Exception {
        ((TextView) search.findViewById(R.id.search_view)).setText(text);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The clear button showing is taken as the sign that the query was handled.
                return search.findViewById(R.id.search_clear).getVisibility() == View.VISIBLE;
            }
        });
        return rows(search);
    }

    private static List<String> rows(SearchActivity search) {
        RecyclerView recycler = search.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Some rows are a bare TextView; place rows carry their title in text1, so both shapes
            // give one string per row.
            rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(android.R.id.text1))).getText().toString());
        }
        return rows;
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the resource the icon drawable came from, so callers compare
        // it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /** The syncs that choosing Yangon on the home screen runs. */
}
