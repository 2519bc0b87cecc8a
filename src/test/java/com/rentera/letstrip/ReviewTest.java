/*
 * Drives the place details screen's review dialog against the web service. It checks that a first
 * review is stored, and that reopening the screen, or staying on it, turns the action into editing
 * that same review. It also checks that closing the dialog while sending raises no toast, and that
 * a missing rating or text is refused. openReview clicks the review action and runs the main
 * looper so the ReviewRatingFragment dialog exists. submit fills the dialog, sends it and waits
 * for the success toast. alicesReviews reads back from the service only the rows whose userid is
 * 1.
 */
package com.rentera.letstrip;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rentera.letstrip.activity.PlaceDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.rentera.letstrip.PlaceDetailsTest.openDetails;
import static com.rentera.letstrip.PlaceDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewTest extends AppTestBase {

    /** The review dialog as the details screen's review action opens it. */
    private static View openReview(PlaceDetailsActivity details) {
        details.findViewById(R.id.actionReview).performClick();
        // The click only posts the dialog's fragment transaction; idling the main looper commits
        // it, so findFragmentByTag finds the fragment instead of null, which getView would throw
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ReviewRatingFragment")).getView();
    }

    private static void submit(View dialog, int rate, String review) throws Exception {
        ((RatingBar) dialog.findViewById(R.id.ratingBarReview)).setRating(rate);
        ((TextView) dialog.findViewById(R.id.editTextDescription)).setText(review);
        // Cleared so the wait below can only end on a toast raised by this submit, not one left
        // over from an earlier step.
        ShadowToast.reset();
        dialog.findViewById(R.id.actionSubmit).performClick();
        // The send runs in the background, so the wait ends on any toast, and the assertion then
        // requires it to be the success message; an error toast would end the wait and fail here.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(app().getString(R.string.message_review_success), ShadowToast.getTextOfLatestToast());
    }

    /** alice's reviews of the item on the web service. */
    private static JSONArray alicesReviews(String type, String id) throws Exception {
        // getReview returns every review of the item under the key d; keeping only userid 1 stops
        // other users' reviews of the same item from changing the counts below.
        JSONArray all = service("getReview", "type", type, "refid", id).getJSONArray("d");
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("userid") == 1) {
                result.put(all.getJSONObject(i));
            }
        }
        return result;
    }

    @Test
    public void writesThenEditsReview() throws Exception {
        syncYangonAndLogin();
        PlaceDetailsActivity details = openDetails("hotel", 2, 3);
        // With no review by this user yet, the action reads plain Review.
        assertEquals("Review", text(details, R.id.actionReview));
        View dialog = openReview(details);
        ((RatingBar) dialog.findViewById(R.id.ratingBarReview)).setRating(4);
        // Setting the rating alone updates the description under the bar: four stars show Very
        // good.
        assertEquals("Very good", text(dialog, R.id.textRateDescription));
        submit(dialog, 4, "Quiet rooms.");
        // The newest analytics hit must carry the event action rate, recorded by the submit.
        assertEquals("rate", Tracker.getHits().get(Tracker.getHits().size() - 1).get("&ea"));
        JSONObject review = alicesReviews("hotel", "2").getJSONObject(0);
        assertEquals(4, review.getInt("rate"));
        assertEquals("Quiet rooms.", review.getString("reviewtext"));

        // Opened again, the screen offers to edit her review, prefilled.
        details = openDetails("hotel", 2, 3);
        // The action's label now comes from tools_action_editreview, and the dialog's rating and
        // text must equal the first submit's values.
        assertEquals(details.getString(R.string.tools_action_editreview), text(details, R.id.actionReview));
        dialog = openReview(details);
        assertEquals(4, (int) ((RatingBar) dialog.findViewById(R.id.ratingBarReview)).getRating());
        assertEquals("Quiet rooms.", text(dialog, R.id.editTextDescription));
        submit(dialog, 2, "Noisy at night.");
        JSONArray reviews = alicesReviews("hotel", "2");
        // Editing updates the stored row rather than adding one: still one review, and its id
        // equals the one read after the first submit.
        assertEquals(1, reviews.length());
        assertEquals(review.getLong("id"), reviews.getJSONObject(0).getLong("id"));
        assertEquals(2, reviews.getJSONObject(0).getInt("rate"));
        assertEquals("Noisy at night.", reviews.getJSONObject(0).getString("reviewtext"));
    }

    @Test
    public void reviewJustWrittenIsEditedOnTheSameScreen() throws Exception {
        syncYangonAndLogin();
        final PlaceDetailsActivity details = openDetails("hotel", 1, 3);
        submit(openReview(details), 4, "Quiet rooms.");
        // the screen reloads its reviews and offers to edit hers
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen reloads its reviews after the submit; the label is checked only once
                // the loading layout is GONE.
                return details.findViewById(R.id.layoutReviewLoading).getVisibility() == View.GONE;
            }
        });
        assertEquals(details.getString(R.string.tools_action_editreview), text(details, R.id.actionReview));
        View dialog = openReview(details);
        assertEquals("Quiet rooms.", text(dialog, R.id.editTextDescription));
        submit(dialog, 2, "Noisy at night.");
        JSONArray reviews = alicesReviews("hotel", "1");
        // Still a single review for hotel 1, now rated 2, so the second submit edited the review
        // written moments before on this same screen.
        assertEquals(1, reviews.length());
        assertEquals(2, reviews.getJSONObject(0).getInt("rate"));
    }

    /** The dialog closed while its review is being sent: the review is kept and nothing reports to the closed dialog. */
    @Test
    public void closingTheDialogWhileSending() throws Exception {
        syncYangonAndLogin();
        PlaceDetailsActivity details = openDetails("hotel", 2, 3);
        View dialog = openReview(details);
        ((RatingBar) dialog.findViewById(R.id.ratingBarReview)).setRating(4);
        ((TextView) dialog.findViewById(R.id.editTextDescription)).setText("Quiet rooms.");
        ShadowToast.reset();
        dialog.findViewById(R.id.actionSubmit).performClick();
        // Instead of submit, the service is polled directly, so the review is known to be stored
        // before the dialog is dismissed; the toast can't be waited on because it must not appear.
        // After 30 seconds assertTrue fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (alicesReviews("hotel", "2").length() == 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ReviewRatingFragment")).dismiss();
        // Runs the dismiss transaction at once, so the fragment is gone before the answer is
        // delivered.
        details.getSupportFragmentManager().executePendingTransactions();
        // the answer reaches the sending task through the main looper
        end = System.currentTimeMillis() + 1000;
        // For one second the main looper is run every 20 ms, giving the sending task's callback
        // every chance to post a toast.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // ShadowToast was reset before the click, so null means no toast at all came from this
        // send.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void refusesMissingRatingOrText() throws Exception {
        syncYangonAndLogin();
        PlaceDetailsActivity details = openDetails("restaurant", 2, 6);
        View dialog = openReview(details);
        String blank = details.getString(R.string.message_is_blank);
        TextView rate = (TextView) dialog.findViewById(R.id.textRateDescription);
        TextView review = (TextView) dialog.findViewById(R.id.editTextDescription);
        review.setText("Good noodles.");
        // Text but no rating: the submit is refused and the blank message is set as the error of
        // the rating description view.
        dialog.findViewById(R.id.actionSubmit).performClick();
        // String.valueOf turns a missing error into the text null, which fails the comparison
        // instead of throwing.
        assertEquals(blank, String.valueOf(rate.getError()));

        ((RatingBar) dialog.findViewById(R.id.ratingBarReview)).setRating(3);
        // The reverse case: rating 3 with empty text puts the same blank message on the text
        // field.
        review.setText("");
        dialog.findViewById(R.id.actionSubmit).performClick();
        assertEquals(blank, String.valueOf(review.getError()));
        // After pending main-looper work runs, there is no toast, the dialog is still shown and
        // the service holds no review from user 1 for restaurant 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(dialog.isShown());
        assertEquals(0, alicesReviews("restaurant", "2").length());
    }
}
