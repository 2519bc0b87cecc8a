/*
 * Places a PreferenceFragment built from screen_preferences over the activity's content and gives
 * three of its rows click actions. The language row opens SelectLanguageFragment as a dialog. The
 * about row shows the installed version name as its summary and opens AboutUsActivity. The credit
 * row opens TermsOfUseActivity on the credit page under the row's own title.
 */
package com.rentera.letstrip.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.rentera.letstrip.fragment.SelectLanguageFragment;

/**
 * Settings: language, about (with the version), credit page and the vendor row.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment itself, and replacing it again
        // would discard that restored copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, because the framework recreates fragments through a no-argument constructor with no
     * outer instance.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.screen_preferences);

            // findPreference returns null for a key that is not in the XML, so each key used here
            // must exist in screen_preferences.
            findPreference(Constants.PREFS_LANGUAGE_SELECT).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // SelectLanguageFragment is shown through the support fragment
                            // manager, which is why the host is cast to AppCompatActivity.
                            new SelectLanguageFragment().show(
                                    ((AppCompatActivity) getActivity()).getSupportFragmentManager(),
                                    "SelectLanguageFragment");
                            return true;
                        }
                    });

            Preference about = findPreference(Constants.PREFS_ABOUT);
            try {
                // If the package lookup throws, the trace is printed and the summary keeps
                // whatever the XML gives it.
                about.setSummary(getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), AboutUsActivity.class));
                    return true;
                }
            });

            findPreference(Constants.PREFS_CREDIT).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
                            // "url" replaces the terms page that TermsOfUseActivity would load by
                            // default, and "title" becomes that screen's title.
                            intent.putExtra("url", Constants.URL_CREDIT);
                            intent.putExtra("title", preference.getTitle().toString());
                            startActivity(intent);
                            return true;
                        }
                    });
        }
    }
}
