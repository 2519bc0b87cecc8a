/*
 * Drives the add-check-in screen from start to finish under Robolectric. Each test builds
 * AddCheckInActivity and picks a place through the location dialog that screen opens with. It may
 * attach picked images, then taps accept. It then checks the stored rows through the content
 * resolver, and the history tab of ProfilesActivity. The private helpers must run in order:
 * pickLocation before accept, and pickImages answering the picker that its own Add image tap
 * started. Facebook sharing is tested by answering the FacebookActivity login intent with result
 * intents built by FacebookStandIn.
 */
package com.rentera.letstrip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.rentera.letstrip.activity.AddCheckInActivity;
import com.rentera.letstrip.activity.ProfilesActivity;
import com.rentera.letstrip.data.DataContents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import stubs.server.FacebookStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics lets imageFile compress real bitmaps into PNG files, which the history rows
 * later load as drawables.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckInTest extends AppTestBase {

    @Test
    public void checksInWithLocationRemarkAndImagesThenListsAndDeletesIt() throws Exception {
        // Every test runs this inherited setup before building a screen, because the place
        // searches and the history list read the data it leaves behind.
        syncYangonAndLogin();
        AddCheckInActivity activity = Robolectric.buildActivity(AddCheckInActivity.class).setup().get();
        pickLocation(activity, "Sule Pagoda");
        assertEquals("Sule Pagoda", ((TextView) activity.findViewById(R.id.textCheckInLocation)).getText().toString());
        ((EditText) activity.findViewById(R.id.textCheckinRemark)).setText("Evening walk");

        // The returned intent is the one the Add image tap started; its class shows that the tap
        // opens the multi-image selector. Each of the two returned paths becomes one pager page.
        Intent picker = pickImages(activity, "a.png", "b.png");
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPagerImages)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameImages).getVisibility());

        // Accept must both finish the screen and show the added toast, with no share step in
        // between.
        activity.findViewById(R.id.actionAccept).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.message_checkin_added), ShadowToast.getTextOfLatestToast());
        // An unfiltered query: the table is expected to hold only this check-in, so moveToFirst
        // lands on it.
        Cursor checkin = app().getContentResolver().query(DataContents.TABLE_CHECKIN.getUri(), null, null, null, null);
        assertTrue(checkin.moveToFirst());
        // the chosen item's own id: Sule Pagoda is place 2
        assertEquals(2, checkin.getLong(checkin.getColumnIndex("refrenceid")));
        // The check-in's _id is the key that its image rows keep in refrenceid. checkInImages uses
        // it to count them before and after deletion.
        String checkinId = checkin.getString(checkin.getColumnIndex("_id"));
        checkin.close();
        assertEquals(2, checkInImages(checkinId));

        // historyList switches to the third tab and waits for a row. With one check-in, row 0 is
        // this one.
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        RecyclerView list = historyList(profiles);
        View row = list.getChildAt(0);
        assertEquals("Sule Pagoda", ((TextView) row.findViewById(R.id.textItemTitle)).getText().toString());
        // The subtitle joins the item's type and the typed remark with a newline.
        assertEquals("place\nEvening walk", ((TextView) row.findViewById(R.id.textItemSubTitle)).getText().toString());
        ViewGroup images = (ViewGroup) row.findViewById(R.id.frameItemImages);
        assertEquals(View.VISIBLE, images.getVisibility());
        // The image frame's first child is the strip that holds one view per image. Child 1 is the
        // second image, and a non-null drawable shows it was decoded from its file.
        ViewGroup strip = (ViewGroup) images.getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertNotNull(((ImageView) strip.getChildAt(1).findViewById(R.id.imageItem)).getDrawable());

        // The more button opens a popup whose list position 0 removes the check-in. The list is
        // then waited down to zero rows, and the image rows must be gone as well.
        row.findViewById(R.id.actionItemMore).performClick();
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertEquals(profiles.getString(R.string.message_checkin_removed), ShadowToast.getTextOfLatestToast());
        waitForChildren(list, 0);
        assertEquals(0, checkInImages(checkinId));
    }

    /** Unicode shows the service's Zawgyi title converted, and the check-in keeps the title as the service sent it. */
    @Test
    public void findsAndListsCheckInsInMyanmar() throws Exception {
        syncYangonAndLogin();
        // Switching to Myanmar before building the screen makes it render titles in that
        // language's form.
        Common.setCurrentLanguage(app(), Constants.LANGUAGE_MY_MM);
        AddCheckInActivity activity = Robolectric.buildActivity(AddCheckInActivity.class).setup().get();
        // The search text is typed exactly as the service stores the title, while the label shows
        // a different, converted string.
        pickLocation(activity, "ဆူးေလ ဘုရား");
        assertEquals("ဆူးလေ ဘုရား", ((TextView) activity.findViewById(R.id.textCheckInLocation)).getText().toString());
        activity.findViewById(R.id.actionAccept).performClick();
        Cursor checkin = app().getContentResolver().query(DataContents.TABLE_CHECKIN.getUri(), null, null, null, null);
        assertTrue(checkin.moveToFirst());
        // The stored title equals the searched text, not the label's text.
        assertEquals("ဆူးေလ ဘုရား", checkin.getString(checkin.getColumnIndex("title")));
        checkin.close();

        View row = historyList(Robolectric.buildActivity(ProfilesActivity.class).setup().get()).getChildAt(0);
        assertEquals("ဆူးလေ ဘုရား", ((TextView) row.findViewById(R.id.textItemTitle)).getText().toString());
    }

    @Test
    public void historyRowsShowOnlyTheirOwnImagesAfterAReload() throws Exception {
        syncYangonAndLogin();
        // The first check-in exists before the history opens and the second is added after, so the
        // second can reach the list only through the reload.
        checkIn("Sule Pagoda", "a.png", "b.png");
        RecyclerView list = historyList(Robolectric.buildActivity(ProfilesActivity.class).setup().get());
        // a new check-in reloads the open history
        checkIn("Shwedagon Pagoda", "c.png");
        // Row 0 is the newer check-in with one image and row 1 the older with two. A row that kept
        // the other's images, or both sets, would fail these counts.
        waitForChildren(list, 2);
        assertEquals(1, ((ViewGroup) ((ViewGroup) list.getChildAt(0).findViewById(R.id.frameItemImages)).getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) ((ViewGroup) list.getChildAt(1).findViewById(R.id.frameItemImages)).getChildAt(0)).getChildCount());
    }

    /** The history tab, rebuilt when the pager comes back to it, watches the check-ins once. */
    @Test
    public void rebuiltHistoryTabWatchesCheckInsOnce() throws Exception {
        syncYangonAndLogin();
        // Tab 0 lies beyond the pager's default one-page offscreen limit from tab 2, so this round
        // trip takes the history tab's view down and builds it again.
        ViewPager pager = Robolectric.buildActivity(ProfilesActivity.class).setup().get().findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        // A count of 1 means the first view's observer was unregistered when the view went down,
        // not merely joined by a second one.
        assertEquals(1, shadowOf(app().getContentResolver()).getContentObservers(DataContents.TABLE_CHECKIN.getUri()).size());
    }

    @Test
    public void cancelledFacebookShareEndsTheScreen() throws Exception {
        syncYangonAndLogin();
        AddCheckInActivity activity = Robolectric.buildActivity(AddCheckInActivity.class).setup().get();
        pickLocation(activity, "Sule Pagoda");
        // With sharing switched on, accept starts the Facebook login instead of finishing at once,
        // as the next started activity shows.
        activity.findViewById(R.id.actionShareFacebook).performClick();
        activity.findViewById(R.id.actionAccept).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The cancel result is built for this exact login intent. Idling the main looper lets the
        // queued handling run before the screen is checked.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, FacebookStandIn.cancelResult(login));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Cancelling the share still leaves the check-in added, with the usual toast.
        assertEquals(activity.getString(R.string.message_checkin_added), ShadowToast.getTextOfLatestToast());
    }

    /** Facebook refuses to create the check-in's place (a token it no longer takes): the screen still ends. */
    @Test
    public void refusedFacebookShareEndsTheScreen() throws Exception {
        syncYangonAndLogin();
        final AddCheckInActivity activity = Robolectric.buildActivity(AddCheckInActivity.class).setup().get();
        pickLocation(activity, "Sule Pagoda");
        activity.findViewById(R.id.actionShareFacebook).performClick();
        activity.findViewById(R.id.actionAccept).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        // A login token granting publish_actions, handed back as a successful login so the screen
        // goes on to the share step.
        AccessToken token = new AccessToken("revoked", FacebookSdk.getApplicationId(), "100000000000001",
                Arrays.asList("publish_actions"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // The result builder can't be reached directly from here, so reflection opens it. It packs
        // the request parcelable from the login intent's bundle, the result kind and the token
        // into the RESULT_OK data.
        Method result = FacebookStandIn.class.getDeclaredMethod("result", Parcelable.class, String.class, Object.class);
        result.setAccessible(true);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, (Intent) result.invoke(null,
                login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), "createTokenResult", token));
        // The refusal reaches the screen after the result is delivered, so the test polls through
        // waitFor until the activity is finishing rather than asserting once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Checks in at the place found by search with the given new images. */
    private static void checkIn(String search, String... images) throws Exception {
        // Same flow as the first test, without a remark or any assertion about the stored rows.
        AddCheckInActivity activity = Robolectric.buildActivity(AddCheckInActivity.class).setup().get();
        pickLocation(activity, search);
        pickImages(activity, images);
        activity.findViewById(R.id.actionAccept).performClick();
    }

    /** Taps Add image and answers the image picker with new images of the given names; returns the picker's intent. */
    private static Intent pickImages(AddCheckInActivity activity, String... names) throws Exception {
        activity.findViewById(R.id.actionAddImage).performClick();
        // Taking the intent the tap started is needed because receiveResult routes the answer back
        // to that same request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            // Each name becomes a real PNG file in the cache directory, and its path is what the
            // selector would return.
            paths.add(imageFile(name).getPath());
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths));
        return picker;
    }

    /** Types into the location dialog the screen opens with and taps the one result. */
    private static void pickLocation(AddCheckInActivity activity, String search) throws Exception {
        // The screen opens ChangeLocationFragment as a dialog when it starts. If it hadn't, the
        // lookup would give null and the test would fail on this line.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChangeLocationFragment")).getDialog();
        ((TextView) dialog.findViewById(R.id.textLocation)).setText(search);
        ListView results = dialog.findViewById(R.id.listLocation);
        // Results appear only after the typed search is run, so the test waits for one row, taps
        // it, and expects the dialog to close.
        waitForChildren(results, 1);
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertFalse(dialog.isShowing());
    }

    private static RecyclerView historyList(ProfilesActivity profiles) throws Exception {
        ((ViewPager) profiles.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", and
        // position 2 is the history tab.
        RecyclerView list = profiles.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2")
                .getView().findViewById(R.id.recyclerView);
        // Callers may read getChildAt(0) at once because this waits for a bound row.
        waitForChildren(list, 1);
        return list;
    }

    private static int checkInImages(String checkinId) {
        // Counts the image rows tied to one check-in: matching refrenceid, type 'checkin' and user
        // 1. In SQLite, IS compares like = but also matches NULL.
        Cursor images = app().getContentResolver().query(DataContents.TABLE_USER_IMAGES.getUri(), null,
                "`refrenceid` IS ? AND `type` IS 'checkin' AND `userid` IS 1", new String[] {checkinId}, null);
        int count = images.getCount();
        images.close();
        return count;
    }

    private static File imageFile(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // A 40 by 30 ARGB bitmap saved as PNG; the quality of 100 has no effect on lossless PNG.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
