/*
 * Covers trip plans end to end. Items are added to new or existing plans through
 * AddTripPlanActivity. The plans list on the profile screen's second page is extended and pruned.
 * A plan's items are then sorted, deleted and opened. Stored items are checked directly in the
 * trip plan item table through the content resolver, and waitForChildren is used before any
 * RecyclerView rows are read.
 */
package com.rentera.letstrip;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentera.letstrip.activity.AddTripPlanActivity;
import com.rentera.letstrip.activity.PlaceDetailsActivity;
import com.rentera.letstrip.activity.ProfilesActivity;
import com.rentera.letstrip.activity.UserTripPlanActivity;
import com.rentera.letstrip.data.DataContents;
import com.s16.drawing.ColorBoxDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripPlanTest extends AppTestBase {

    @Test
    public void plansItemsThenSortsOpensAndRemovesThem() throws Exception {
        syncYangonAndLogin();
        // Inside the add screen a new plan named Weekend with colour 4 is created; it becomes the
        // first radio button, checked, with a colour box as its right drawable.
        AddTripPlanActivity add = addTripPlan(2, "Place");
        ((EditText) add.findViewById(R.id.textAddNew)).setText("Weekend");
        ((RadioGroup) add.findViewById(R.id.frameColorSelector)).check(R.id.color4);
        add.findViewById(R.id.actionAddNew).performClick();
        RadioButton plan = (RadioButton) ((RadioGroup) add.findViewById(R.id.listTripPlan)).getChildAt(0);
        assertEquals("Weekend", plan.getText().toString());
        assertTrue(plan.isChecked());
        assertTrue(plan.getCompoundDrawables()[2] instanceof ColorBoxDrawable);
        ((EditText) add.findViewById(R.id.textDescription)).setText("Morning");
        // Accepting saves place 2 into the checked plan with remark Morning, shows the added toast
        // and finishes the screen.
        add.findViewById(R.id.actionAccept).performClick();
        assertEquals(add.getString(R.string.message_tripplan_added), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // The query matches the type as place although the intent said Place, so the type is
        // stored lower-cased.
        Cursor item = app().getContentResolver().query(DataContents.TABLE_TRIPPLAN_ITEM.getUri(), null,
                "`remark` IS 'Morning' AND `type` IS 'place' AND `refrenceid` IS 2", null, null);
        assertEquals(1, item.getCount());
        item.close();
        // Hotel 1 and place 1 are accepted without naming a new plan; later the single remaining
        // plan lists all three items.
        addTripPlan(1, "Hotel").findViewById(R.id.actionAccept).performClick();
        addTripPlan(1, "Place").findViewById(R.id.actionAccept).performClick();

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        RecyclerView plans = plansTab(profiles, 1);
        assertEquals(View.VISIBLE, profiles.findViewById(R.id.fab).getVisibility());
        // The floating button opens AddNewTripPlanFragment; idling commits it before the tag
        // lookup.
        profiles.findViewById(R.id.fab).performClick();
        shadowOf(profiles.getMainLooper()).idle();
        DialogFragment newPlan = (DialogFragment) profiles.getSupportFragmentManager().findFragmentByTag("AddNewTripPlanFragment");
        ((TextView) newPlan.getDialog().findViewById(R.id.textAddNew)).setText("Old plan");
        newPlan.getDialog().findViewById(R.id.actionAccept).performClick();
        // Two plans now: Old plan first, and Weekend second, whose bottom frame shows user colour
        // 4 as chosen in the add screen.
        waitForChildren(plans, 2);
        assertEquals("Old plan", title(plans.getChildAt(0)));
        assertEquals(ContextCompat.getColor(app(), R.color.user_color_4),
                ((ColorDrawable) plans.getChildAt(1).findViewById(R.id.frameItemBottom).getBackground()).getColor());
        // Delete asks for confirmation; its positive button removes Old plan, leaving one row.
        plans.getChildAt(0).findViewById(R.id.actionItemDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForChildren(plans, 1);

        plans.getChildAt(0).performClick();
        // Opening the remaining plan starts UserTripPlanActivity, built from the recorded intent.
        UserTripPlanActivity items = Robolectric.buildActivity(UserTripPlanActivity.class,
                shadowOf(profiles).getNextStartedActivity()).setup().get();
        RecyclerView list = items.findViewById(R.id.recyclerView);
        assertOrder(list, "Sule Pagoda", "Golden Lotus Hotel", "Shwedagon Pagoda");
        // Sort mode 1 orders the items by title: Golden Lotus Hotel, Shwedagon Pagoda, Sule
        // Pagoda; mode 2 gives another order.
        sortBy(items, 1);
        assertOrder(list, "Golden Lotus Hotel", "Shwedagon Pagoda", "Sule Pagoda");
        sortBy(items, 2);
        assertOrder(list, "Shwedagon Pagoda", "Golden Lotus Hotel", "Sule Pagoda");

        // After mode 2 the third row is Sule Pagoda; once it is deleted, row 1 of the two left is
        // Golden Lotus Hotel, which opens details for hotel 1.
        list.getChildAt(2).findViewById(R.id.actionItemDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(items.getString(R.string.message_tripplan_removed), ShadowToast.getTextOfLatestToast());
        waitForChildren(list, 2);
        list.getChildAt(1).performClick();
        Intent details = shadowOf(items).getNextStartedActivity();
        assertEquals(PlaceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getLongExtra("id", -1));
        assertEquals("hotel", details.getStringExtra("categoryType"));
    }

    @Test
    public void listsPlanItemsInMyanmar() throws Exception {
        syncYangonAndLogin();
        // With my-mm as the language, the item row shows the Burmese title of place 2.
        Common.setCurrentLanguage(app(), Constants.LANGUAGE_MY_MM);
        AddTripPlanActivity add = addTripPlan(2, "Place");
        ((EditText) add.findViewById(R.id.textAddNew)).setText("Weekend");
        // Only a plan name is typed here; no colour is chosen.
        add.findViewById(R.id.actionAddNew).performClick();
        add.findViewById(R.id.actionAccept).performClick();
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        plansTab(profiles, 1).getChildAt(0).performClick();
        UserTripPlanActivity items = Robolectric.buildActivity(UserTripPlanActivity.class,
                shadowOf(profiles).getNextStartedActivity()).setup().get();
        RecyclerView list = items.findViewById(R.id.recyclerView);
        waitForChildren(list, 1);
        assertEquals("ဆူးလေ ဘုရား", title(list.getChildAt(0)));
    }

    /** The screen as a list or the details screen starts it for an item. */
    private static AddTripPlanActivity addTripPlan(long id, String type) {
        // The id and categoryType extras tell the add screen which item to plan.
        Intent intent = new Intent(app(), AddTripPlanActivity.class).putExtra("id", id).putExtra("categoryType", type);
        return Robolectric.buildActivity(AddTripPlanActivity.class, intent).setup().get();
    }

    /** The plans tab, swiped to (a tapped tab scrolls smoothly, which needs drawing). */
    private static RecyclerView plansTab(ProfilesActivity profiles, int count) throws Exception {
        ((ViewPager) profiles.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so
        // page 1's fragment is found by that tag; setCurrentItem with smooth scrolling off moves
        // there at once.
        RecyclerView list = profiles.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")
                .getView().findViewById(R.id.recyclerView);
        waitForChildren(list, count);
        return list;
    }

    private static void sortBy(UserTripPlanActivity items, int mode) throws Exception {
        // The sort menu opens a list dialog; clicking position mode picks the sort, and idling
        // lets the list reload.
        shadowOf(items).clickMenuItem(R.id.action_sort);
        shadowOf(items.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, 0);
        shadowOf(items.getMainLooper()).idle();
    }

    private static void assertOrder(RecyclerView list, String... titles) throws Exception {
        // The expected row count is awaited before titles are compared position by position.
        waitForChildren(list, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(list.getChildAt(i)));
        }
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textItemTitle)).getText().toString();
    }
}
