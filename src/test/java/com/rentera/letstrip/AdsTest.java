/*
 * Robolectric tests that run the app's sync, open an ad from either the main screen's banner
 * slider or the search screen's ad image, follow the started intent into AdsDetailsActivity, and
 * check the description text and the image request it makes.
 */
package com.rentera.letstrip;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.rentera.letstrip.activity.AdsDetailsActivity;
import com.rentera.letstrip.activity.MainActivity;
import com.rentera.letstrip.activity.SearchActivity;
import com.rentera.letstrip.sync.SyncUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: an ad's details (AdsDetailsActivity) from a banner or the search header. */
public class AdsTest extends AppTestBase {

    @Test
    public void bannerOpensAdDetails() throws Exception {
        SyncUtils.runSyncService(app(), null);
        // runSyncService only starts the service; runStartedServices runs it so its work is
        // finished before the activity is built.
        runStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.slider).findViewsWithText(found, "Golden Lotus Hotel - 20% off", View.FIND_VIEWS_WITH_TEXT);
        View slide = found.get(0);
        // findViewsWithText returns the text view itself; the loop climbs to the nearest ancestor
        // with a click listener, which is the slide that handles the click.
        while (!slide.hasOnClickListeners()) {
            slide = (View) slide.getParent();
        }
        slide.performClick();
        // The click only records the intent in the shadow; details checks the intent's target and
        // builds the activity from it.
        AdsDetailsActivity ad = details(shadowOf(main).getNextStartedActivity());

        Spanned text = (Spanned) ((TextView) ad.findViewById(R.id.textAdsDetailsDesc)).getText();
        // Three newlines separate the description from the link, and the link text carries a
        // URLSpan with the same address.
        assertEquals("Stay 3 nights and pay 2 at Golden Lotus Hotel.\n\n\nhttps://www.example.com/offers/1", text.toString());
        assertEquals("https://www.example.com/offers/1", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        // The message argument shows the whole request address when the suffix check fails.
        assertTrue(image(ad), image(ad).endsWith("&size=details&subtype=hotel&promotype=banner&refid=1"));
    }

    @Test
    public void searchHeaderAdOpensDetails() throws Exception {
        SyncUtils.runSyncService(app(), null);
        runStartedServices();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.imageSearchSuggestionAds).performClick();
        AdsDetailsActivity ad = details(shadowOf(search).getNextStartedActivity());
        assertTrue(((TextView) ad.findViewById(R.id.textAdsDetailsDesc)).getText().toString().startsWith("Search tea shops near you."));
        assertTrue(image(ad), image(ad).endsWith("&size=details&subtype=restaurant&promotype=search&refid=3"));
    }

    private static AdsDetailsActivity details(Intent intent) {
        assertEquals(AdsDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AdsDetailsActivity.class, intent).setup().get();
    }

    /** The address the image is loaded from. */
    private static String image(AdsDetailsActivity ad) throws Exception {
        // The image view's tag holds the request object; its private model field is read by
        // reflection to get what is being loaded.
        Object request = ad.findViewById(R.id.imageAdsDetails).getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return String.valueOf(model.get(request));
    }
}
