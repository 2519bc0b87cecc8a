/*
 * Covers the settings screen. Its rows open the about page, the credits page and an outside web
 * address. The language row runs a two-step dialog that stores a language code in the default
 * shared preferences. The helpers work on the PreferenceFragment's ListView: click taps a laid-out
 * row and idles the main looper, and openLanguage taps row 0 and checks the first dialog's
 * preselected entry. choose taps an entry and, unless told no dialog follows, checks the next
 * one's preselection; storedLanguage reads the code back.
 */
package com.rentera.letstrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentera.letstrip.activity.AboutUsActivity;
import com.rentera.letstrip.activity.ArticleActivity;
import com.rentera.letstrip.activity.SettingsActivity;
import com.rentera.letstrip.activity.TermsOfUseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsRowsOpenTheirPages() throws Exception {
        // Settings is reached from the article screen's menu, and the settings activity is built
        // from the intent that menu item started.
        ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class).setup().get();
        shadowOf(articles).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(articles).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = preferenceList(settings);

        // Row 1 is About, with the summary 1.0.
        assertEquals("About", rowText(list, 1, android.R.id.title));
        assertEquals("1.0", rowText(list, 1, android.R.id.summary));
        click(list, 1);
        Activity about = Robolectric.buildActivity(AboutUsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The about page's like button starts an intent carrying the page address checked below.
        about.findViewById(R.id.aboutUsFacebookLike).performClick();
        assertEquals("https://www.facebook.com/travelguidepage", shadowOf(about).getNextStartedActivity().getDataString());

        // Row 2 opens TermsOfUseActivity titled Credits, whose only content is a WebView loading
        // credit.html from the app's assets.
        click(list, 2);
        Activity credit = Robolectric.buildActivity(TermsOfUseActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Credits", credit.getTitle().toString());
        WebView page = (WebView) ((ViewGroup) credit.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/credit.html", shadowOf(page).getLastLoadedUrl());

        // Row 3 starts no app screen but an ACTION_VIEW intent for a web address.
        click(list, 3);
        intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.vendor.example/", intent.getDataString());
    }

    /** Step one preselects Myanmar for any "my" code, step two Unicode only for my-mm; closing step two keeps the code. */
    @Test
    public void languageChoiceInTwoSteps() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = preferenceList(settings);

        // On a fresh screen the first dialog preselects entry 0; picking its entry 1 opens a
        // second dialog preselecting 0, and that dialog's entry 1 stores my-mm.
        AlertDialog second = choose(openLanguage(list, 0), 1, 0);
        choose(second, 1, -1);
        assertEquals("my-mm", storedLanguage(settings));

        // With my-mm stored, the first dialog preselects 1; picking 1 makes the second dialog
        // preselect 1, and its entry 0 stores my-zg.
        choose(choose(openLanguage(list, 1), 1, 1), 0, -1);
        assertEquals("my-zg", storedLanguage(settings));

        // With my-zg stored, the second dialog preselects 0; cancelling it and idling leaves my-zg
        // in place.
        choose(openLanguage(list, 1), 1, 0).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("my-zg", storedLanguage(settings));

        // Entry 0 of the first dialog stores en directly, with no second dialog.
        choose(openLanguage(list, 1), 0, -1);
        assertEquals("en", storedLanguage(settings));
    }

    private static ListView preferenceList(SettingsActivity settings) {
        // Idling lets the fragment attach and build its list before it is looked up in the content
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // Passing the laid-out child and its adapter id makes the tap reach the list's item-click
        // handling; the idle then lets any dialog it opens appear.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the language row and checks which entry the first dialog preselects. */
    private static AlertDialog openLanguage(ListView list, int checked) {
        click(list, 0);
        // getLatestDialog gives the most recently shown dialog, here the one the language row just
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(checked, dialog.getListView().getCheckedItemPosition());
        return dialog;
    }

    /** Taps an entry of the dialog; returns the next dialog, whose preselected entry must be nextChecked. */
    private static AlertDialog choose(AlertDialog dialog, int which, int nextChecked) {
        // Idling first lets the dialog lay out its entries, since getChildAt only sees created
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = dialog.getListView();
        entries.performItemClick(entries.getChildAt(which), which, entries.getItemIdAtPosition(which));
        shadowOf(Looper.getMainLooper()).idle();
        // A negative nextChecked means this tap ends the flow, so no further dialog is looked up.
        if (nextChecked < 0) {
            return null;
        }
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        // assertNotSame makes sure a new dialog appeared, rather than the tapped one being read
        // again.
        assertNotSame(dialog, next);
        assertEquals(nextChecked, next.getListView().getCheckedItemPosition());
        return next;
    }

    private static String storedLanguage(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(Constants.PREFS_LANGUAGE_SELECT, null);
    }
}
