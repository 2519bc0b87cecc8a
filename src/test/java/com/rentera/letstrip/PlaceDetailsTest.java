/*
 * Tests the place details screen: the place itself, its reviews and nearby places, the favourite
 * and trip-plan toggles, the map and check-in actions, and the distance once location permission
 * is granted. openDetails starts the screen with the extras PlaceListFragment uses and returns
 * only after both loading indicators are gone. next builds whichever activity is next in the app's
 * queue of started intents. hotStars and shows read the drawn state of icons, which the class's
 * NATIVE graphics mode makes possible, and FavouriteTest reuses hotStars.
 */
package com.rentera.letstrip;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.rentera.letstrip.activity.AddCheckInActivity;
import com.rentera.letstrip.activity.AddTripPlanActivity;
import com.rentera.letstrip.activity.MapGuideActivity;
import com.rentera.letstrip.activity.PlaceDetailsActivity;
import com.rentera.letstrip.activity.ReviewDetailActivity;
import com.rentera.letstrip.activity.ReviewListActivity;
import com.rentera.letstrip.data.DataUtils;
import com.rentera.letstrip.fragment.NearestPlaceFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceDetailsTest extends AppTestBase {

    /** The details screen as PlaceListFragment starts it, once its reviews and nearby places loaded. */
    static PlaceDetailsActivity openDetails(String type, long id, long categoryId) throws Exception {
        Intent intent = new Intent(app(), PlaceDetailsActivity.class);
        intent.putExtra("id", id);
        // The category label is always "Pagoda" whatever is passed; callers vary only the type,
        // the id and categoryId.
        intent.putExtra("category", "Pagoda");
        intent.putExtra("categoryType", type);
        intent.putExtra("categoryId", categoryId);
        return loaded(Robolectric.buildActivity(PlaceDetailsActivity.class, intent).setup().get());
    }

    private static PlaceDetailsActivity loaded(final PlaceDetailsActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The review section and the nearby section load separately, so the screen counts
                // as loaded only when both indicators are hidden.
                return activity.findViewById(R.id.layoutReviewLoading).getVisibility() == View.GONE
                        && activity.findViewById(R.id.layoutNearByLoading).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    private static <T extends Activity> T next(Class<T> cls) {
        // The application-level queue collects starts from every activity, so the caller need not
        // know which screen issued the intent. Taking it also removes it from the queue.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Stars drawn in full colour (the hot ones) by a RatingStarsDrawable. */
    static int hotStars(Drawable stars) {
        // The drawable is rendered at its intrinsic size into an ARGB bitmap, so areas it leaves
        // undrawn keep alpha 0.
        Bitmap bitmap = Bitmap.createBitmap(stars.getIntrinsicWidth(), stars.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        stars.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        stars.draw(new Canvas(bitmap));
        int size = bitmap.getHeight();
        // Five stars are sampled, each taken as square with a side equal to the height and spread
        // across the width. The first centre is at size/2 and the last at width - size/2. For a
        // 120 by 24 drawable, step is (120 - 24) / 4 = 24, so the samples fall at x = 12, 36, 60,
        // 84 and 108, all at y = 12.
        int step = (bitmap.getWidth() - size) / 4;
        int count = 0;
        for (int i = 0; i < 5; i++) {
            // The unsigned shift leaves only the alpha byte, so only fully opaque centres count as
            // hot and partly transparent stars do not.
            if ((bitmap.getPixel(i * step + size / 2, size / 2) >>> 24) == 0xFF) {
                count++;
            }
        }
        return count;
    }

    private static boolean shows(TextView action, int drawable) {
        // Index 1 is the top drawable in the order left, top, right, bottom. Drawables loaded from
        // one resource share a ConstantState, so identity shows which icon is set.
        return action.getCompoundDrawables()[1].getConstantState()
                == action.getContext().getResources().getDrawable(drawable).getConstantState();
    }

    @Test
    public void showsPlaceWithReviewsAllReviewsAndOne() throws Exception {
        syncYangonAndLogin();
        // Two more reviews by other users are saved on the server for place 1. The full list is
        // fetched afterwards so the expected names and order come from the service itself.
        service("saveReview", "type", "place", "placeid", "1", "userid", "2", "rate", "3", "reviewtext", "Busy at noon.");
        service("saveReview", "type", "place", "placeid", "1", "userid", "3", "rate", "5", "reviewtext", "Go at dawn.");
        JSONArray reviews = service("getReview", "type", "place", "refid", "1").getJSONArray("d");
        // Earlier hits are cleared so that the last recorded hit must come from opening this
        // screen.
        Tracker.getHits().clear();

        PlaceDetailsActivity activity = openDetails("place", 1, 1);
        assertEquals("Shwedagon Pagoda", text(activity, R.id.detailsTitle));
        // the service's picture, cropped to the header (the placeholder is 96 px wide)
        final ImageView header = (ImageView) activity.findViewById(R.id.imageDetailsTop);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return header.getDrawable().getIntrinsicWidth() == header.getWidth();
            }
        });
        assertEquals("The golden stupa", text(activity, R.id.detailsDescriptionSubtitle));
        // The span range 0 to 100 covers the whole phone text. Two linked numbers are expected,
        // and the second one's tel: URL is checked.
        URLSpan[] phones = ((Spanned) ((TextView) activity.findViewById(R.id.detailsDescriptionPhoneno)).getText())
                .getSpans(0, 100, URLSpan.class);
        assertEquals(2, phones.length);
        assertEquals("tel:+95 9 450011223", phones[1].getURL());
        // 14 over 3 ratings in the synced place_rate row
        assertEquals(5, hotStars(((TextView) activity.findViewById(R.id.detailTopReviews)).getCompoundDrawables()[0]));
        Map<String, String> hit = Tracker.getHits().get(Tracker.getHits().size() - 1);
        assertEquals("PlaceDetailsActivity", hit.get("&cd"));
        assertEquals("Shwedagon Pagoda", hit.get("&dt"));
        assertEquals("view", hit.get("&ea"));
        // alice's own review turns the action into editing it
        assertEquals(activity.getString(R.string.tools_action_editreview), text(activity, R.id.actionReview));

        // The third preview row is compared with the third review the service returned, so the
        // preview must keep the service's order.
        View third = activity.findViewById(R.id.reviewItem3);
        assertEquals(View.VISIBLE, third.getVisibility());
        assertEquals(reviews.getJSONObject(2).getString("username"), text(third, R.id.textReviewTitle));
        third.performClick();
        ReviewDetailActivity one = next(ReviewDetailActivity.class);
        assertEquals(text(third, R.id.textReviewDescription), text(one, R.id.textReviewDescription));

        View all = activity.findViewById(R.id.actionAllReviews);
        assertEquals(View.VISIBLE, all.getVisibility());
        all.performClick();
        ReviewListActivity list = next(ReviewListActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        // The list shows every review the service returned, not only the previewed ones. Its last
        // row is then opened and compared with the last review.
        assertEquals(reviews.length(), listView.getAdapter().getCount());
        int last = reviews.length() - 1;
        // getChildAt indexes only laid-out rows, so this relies on every review fitting on the
        // list's screen.
        listView.getChildAt(last).performClick();
        one = next(ReviewDetailActivity.class);
        assertEquals("Beautiful at sunset.", text(one, R.id.textReviewDescription).trim());
        assertEquals(reviews.getJSONObject(last).getString("username"), text(one, R.id.textReviewTitle));
    }

    @Test
    public void opensNearbyPlaceOfAnotherCategory() throws Exception {
        syncYangonAndLogin();
        PlaceDetailsActivity activity = openDetails("place", 2, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewPagerNearBy).getVisibility());
        Fragment other = null;
        // The loop picks a nearby page of type place from a category other than 1, the one being
        // viewed. If several match, the last one found is used.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            Bundle args = page.getArguments();
            if (page instanceof NearestPlaceFragment && "place".equals(args.getString("categoryType"))
                    && args.getLong("categoryId") != 1) {
                other = page;
            }
        }
        // Clicking that page's view must open the details of the place it shows, titled with the
        // page's item text, and the new screen must finish loading.
        other.getView().performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        PlaceDetailsActivity nearby = Robolectric.buildActivity(PlaceDetailsActivity.class, intent).setup().get();
        assertEquals(text(other.getView(), R.id.textItem), text(nearby, R.id.detailsTitle));
        loaded(nearby);
    }

    @Test
    public void togglesFavouriteTripPlanAndOpensMapAndCheckIn() throws Exception {
        syncYangonAndLogin();
        PlaceDetailsActivity activity = openDetails("place", 2, 1);
        TextView favourite = (TextView) activity.findViewById(R.id.actionFavorite);
        // Each click flips both the stored favourite and the icon, so two clicks return both to
        // where they started.
        favourite.performClick();
        assertTrue(DataUtils.isInFavorite(activity, "place", 2));
        assertTrue(shows(favourite, R.drawable.ic_favorite_checked_white));
        favourite.performClick();
        assertFalse(DataUtils.isInFavorite(activity, "place", 2));
        assertTrue(shows(favourite, R.drawable.ic_favorite_outline_white));

        activity.findViewById(R.id.actionAddToGuid).performClick();
        // Naming a new plan, adding it and accepting must close the screen and leave the place in
        // a trip plan.
        AddTripPlanActivity add = next(AddTripPlanActivity.class);
        ((EditText) add.findViewById(R.id.textAddNew)).setText("Downtown walk");
        add.findViewById(R.id.actionAddNew).performClick();
        add.findViewById(R.id.actionAccept).performClick();
        assertTrue(add.isFinishing());
        assertTrue(DataUtils.isInTripPlan(activity, "place", 2));

        // Reopened, the screen shows the place in a plan (plan 1, not 2); the same action removes it
        // after a confirmation.
        activity = openDetails("place", 2, 1);
        TextView trip = (TextView) activity.findViewById(R.id.actionAddToGuid);
        assertTrue(shows(trip, R.drawable.ic_add_to_guide_checked));
        trip.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DataUtils.isInTripPlan(activity, "place", 2));
        assertTrue(shows(trip, R.drawable.ic_add_to_guide));
        assertEquals(activity.getString(R.string.message_tripplan_removed), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.actionMap).performClick();
        // The map action sends this place's title and latitude as extras; the check-in button then
        // opens AddCheckInActivity.
        Intent map = shadowOf(app()).getNextStartedActivity();
        assertEquals(MapGuideActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Sule Pagoda", map.getStringExtra("title"));
        assertEquals(16.7745, map.getDoubleExtra("latitude", 0), 1e-4);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(AddCheckInActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsDistanceOnceLocationPermissionIsGranted() throws Exception {
        syncYangonAndLogin();
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(16.7984);
        here.setLongitude(96.1395);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and given the fix above, stamped with the current time, as
        // its last known location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        PlaceDetailsActivity activity = openDetails("place", 1, 1);
        // No distance is shown before permission is granted. The request code the screen used is
        // read back so the result is handled as the answer to its own request.
        assertEquals("", text(activity, R.id.detailTopReviews));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The permission is granted in the shadow first, so any check the screen makes while
        // handling the result also sees it as granted.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(code, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // With the fix set above, the distance to place 1 is shown in kilometres and
        // findLocationView is hidden.
        assertEquals("1km", text(activity, R.id.detailTopReviews));
        assertEquals(View.GONE, activity.findViewById(R.id.findLocationView).getVisibility());
    }
}
