/*
 * Checks that opening place details sends one analytics screen hit and that submitting an
 * unchanged review sends a rate event. Both hits must carry the logged-in user's custom
 * dimensions. A saved login user and a bycity sync supply the details screen's data.
 * Tracker.getHits() is the shared list the hits are read from; it is cleared before the screen
 * opens, so index 0 is the view hit and index 1 the rate hit.
 */
package com.rentera.letstrip;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rentera.letstrip.activity.PlaceDetailsActivity;
import com.rentera.letstrip.fragment.ReviewRatingFragment;
import com.rentera.letstrip.sync.SyncUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 24: a viewed place and a written review reach the analytics stand-in with the user's dimensions. */
public class TrackingTest extends AppTestBase {

    @Test
    public void viewedPlaceAndWrittenReviewAreTrackedWithTheUser() throws Exception {
        // User id 2 is saved here; cd1 must later hold 2.
        Common.saveLoginUser(app(), 2, "bob", "bob@example.com", 1, true);
        Bundle city = new Bundle();
        city.putString("command", "bycity");
        city.putLong("id", 1);
        // The bycity sync for city 1 is started and then run, so place 1 is in the local data
        // before the screen opens.
        SyncUtils.runSyncService(app(), city);
        runStartedServices();
        final List<Map<String, String>> hits = Tracker.getHits();
        hits.clear();

        Intent intent = new Intent(app(), PlaceDetailsActivity.class).putExtra("id", 1L)
                .putExtra("categoryType", "Place").putExtra("categoryId", 1L).putExtra("category", "Pagoda");
        final PlaceDetailsActivity place = Robolectric.buildActivity(PlaceDetailsActivity.class, intent).setup().get();
        // Building the screen alone records exactly one hit, the view of place 1.
        assertEquals(1, hits.size());
        assertHit(hits.get(0), "PlaceDetailsActivity", "Shwedagon Pagoda", "place", "view");

        // bob edits his review of the place, as loaded from the service, without changing it
        final TextView review = (TextView) place.findViewById(R.id.actionReview);
        // The wait ends when the review action reads as edit, meaning this user's review of the
        // place was found.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return review.getText().toString().equals(place.getString(R.string.tools_action_editreview));
            }
        });
        review.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return place.getSupportFragmentManager().findFragmentByTag("ReviewRatingFragment") != null;
            }
        });
        ReviewRatingFragment dialog = (ReviewRatingFragment) place.getSupportFragmentManager()
                .findFragmentByTag("ReviewRatingFragment");
        // Submit with the prefilled values; waiting for a second hit covers the background send.
        dialog.getDialog().findViewById(R.id.actionSubmit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hits.size() == 2;
            }
        });
        assertHit(hits.get(1), "ReviewRatingFragment", "Review and rating", "place", "rate");
    }

    private static void assertHit(Map<String, String> hit, String screen, String title, String category, String action) {
        // &cd, &dt, &ec and &ea are the Measurement Protocol keys for screen name, document title,
        // event category and event action.
        assertEquals(screen, hit.get("&cd"));
        assertEquals(title, hit.get("&dt"));
        assertEquals(category, hit.get("&ec"));
        assertEquals(action, hit.get("&ea"));
        // the user's id, not their name or e-mail
        assertEquals("2", hit.get("&cd1"));
        assertNull(hit.get("&cd2"));
        assertEquals("1", hit.get("&cd3"));
    }
}
