/*
 * Covers favourites end to end: the favourite buttons on a category list, the favourites page of
 * the profile screen, and removal from a row's popup menu. It also covers opening a favourite, its
 * language and rating display, and how many content observers the page registers. Each test first
 * syncs the city and logs in, then builds fresh activities. pagodaList and favouritesTab return a
 * RecyclerView only after it holds the expected number of rows.
 */
package com.rentera.letstrip;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentera.letstrip.activity.PlaceDetailsActivity;
import com.rentera.letstrip.activity.PlaceListActivity;
import com.rentera.letstrip.activity.ProfilesActivity;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.helper.MainCategoryHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.rentera.letstrip.PlaceDetailsTest.hotStars;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavouriteTest extends AppTestBase {

    @Test
    public void addsFavouritesFromListThenListsOpensAndRemovesThem() throws Exception {
        syncYangonAndLogin();
        RecyclerView pagodas = pagodaList();
        assertEquals("Shwedagon Pagoda", title(pagodas.getChildAt(0)));
        pagodas.getChildAt(0).findViewById(R.id.actionItemFavorite).performClick();
        assertEquals(app().getString(R.string.message_favorite_added), ShadowToast.getTextOfLatestToast());
        // Only the first click's toast is checked; the two-row favourites page below confirms that
        // this second click also stored its place.
        pagodas.getChildAt(1).findViewById(R.id.actionItemFavorite).performClick();

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        RecyclerView list = favouritesTab(profiles, 2);
        // The page puts the second favourite in row 0 and the first in row 1, the reverse of the
        // order they were added.
        assertEquals("Sule Pagoda", title(list.getChildAt(0)));
        assertEquals("The golden stupa", ((TextView) list.getChildAt(1).findViewById(R.id.textItemSubTitle)).getText().toString());

        list.getChildAt(0).findViewById(R.id.actionItemMore).performClick();
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        assertEquals(app().getString(R.string.message_favorite_removed), ShadowToast.getTextOfLatestToast());
        waitForChildren(list, 1);
        assertEquals("Shwedagon Pagoda", title(list.getChildAt(0)));

        // Tapping a favourite opens its details with the place id and the categoryType that the
        // details screen reads.
        list.getChildAt(0).performClick();
        Intent details = shadowOf(profiles).getNextStartedActivity();
        assertEquals(PlaceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getLongExtra("id", -1));
        assertEquals("place", details.getStringExtra("categoryType"));
    }

    @Test
    public void listsFavouritesInMyanmar() throws Exception {
        syncYangonAndLogin();
        // The language is switched before the list is built, so the rows load in the
        // LANGUAGE_MY_ZG form. The favourites page must then show the same stored title.
        Common.setCurrentLanguage(app(), Constants.LANGUAGE_MY_ZG);
        View sule = pagodaList().getChildAt(0);
        assertEquals("ဆူးေလ ဘုရား", title(sule));
        sule.findViewById(R.id.actionItemFavorite).performClick();

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        RecyclerView list = favouritesTab(profiles, 1);
        assertEquals("ဆူးေလ ဘုရား", title(list.getChildAt(0)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouriteShowsItsRating() throws Exception {
        syncYangonAndLogin();
        pagodaList().getChildAt(1).findViewById(R.id.actionItemFavorite).performClick();
        // The star drawable is the left compound drawable of the row's distance text, and hotStars
        // counts its full-colour stars.
        View row = favouritesTab(Robolectric.buildActivity(ProfilesActivity.class).setup().get(), 1).getChildAt(0);
        assertEquals("Sule Pagoda", title(row));
        // rated 7 by 2 users
        assertEquals(4, hotStars(((TextView) row.findViewById(R.id.textItemDistance)).getCompoundDrawables()[0]));
    }

    /** The favourites tab, rebuilt when the pager comes back to it, watches the favourites once. */
    @Test
    public void rebuiltTabWatchesFavouritesOnce() throws Exception {
        syncYangonAndLogin();
        ViewPager pager = Robolectric.buildActivity(ProfilesActivity.class).setup().get().findViewById(R.id.view_pager);
        // Moving two pages away without animation takes the favourites page beyond the pager's
        // neighbouring page, and coming back rebuilds its view. A page that registered again on
        // each rebuild would leave two observers on the favourite table URI.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        assertEquals(1, shadowOf(app().getContentResolver()).getContentObservers(DataContents.TABLE_FAVOURITE.getUri()).size());
    }

    /** The pagoda list as the city screen opens it. */
    private static RecyclerView pagodaList() throws Exception {
        // Category 1's extras come as a Bundle from MainCategoryHelper. Waiting for two rows
        // ensures both pagodas are bound before any test clicks them.
        Intent intent = new Intent(app(), PlaceListActivity.class).putExtras(MainCategoryHelper.getInstance(app()).get(1L));
        PlaceListActivity activity = Robolectric.buildActivity(PlaceListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitForChildren(list, 2);
        return list;
    }

    private static RecyclerView favouritesTab(ProfilesActivity profiles, int count) throws Exception {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". This finds
        // page 0, the favourites page, without holding the adapter.
        RecyclerView list = profiles.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0")
                .getView().findViewById(R.id.recyclerView);
        waitForChildren(list, count);
        return list;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textItemTitle)).getText().toString();
    }
}
