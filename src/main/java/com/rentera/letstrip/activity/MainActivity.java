/*
 * Home screen for the currently selected city. It shows the city name and a localized overview
 * read from the city table, wires the category buttons to a place list, and opens the map guide,
 * check-in, settings, profiles and search screens. dataBind runs once in onCreate, after all views
 * are looked up, and hides the overview and any category buttons the city does not use. Login
 * state, read from Common, decides the push subscription, whether the check-in button shows, and
 * whether the profiles menu item appears. An ad banner is set up in the top frame last.
 */
package com.rentera.letstrip.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.helper.AdPromotionManager;
import com.rentera.letstrip.helper.MMFontConvert;
import com.rentera.letstrip.helper.MainCategoryHelper;
import com.rentera.letstrip.push.ParseUtils;
import com.s16.widget.ExpandableTextView;

public class MainActivity extends AppCompatActivity {

    protected static final String TAG = MainActivity.class.getSimpleName();

    private ViewGroup mLayoutOverView;
    private TextView mTextTitleCity;
    private ExpandableTextView mTextOverView;

    protected Context getContext() {
        return MainActivity.this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is hidden because the city name has its own TextView; the up arrow is
        // routed to onBackPressed in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // category click
        int[] categoryActionIds = new int[] {
                R.id.actionHotel,
                R.id.actionRestraunt,
                R.id.actionCruise,
                R.id.actionPlacePagoda,
                R.id.actionPlaceToPhotograph,
                R.id.actionPlaceAttraction,
                R.id.actionPlaceJetty
        };
        // All seven category buttons share one listener, which tells them apart by view id in
        // performPlaceList; each id here has a matching case there.
        for (int id : categoryActionIds) {
            View actionCategory = findViewById(id);
            actionCategory.setOnClickListener(mCategoryClick);
        }
        // guide click
        View actionMapGuide = findViewById(R.id.actionMapGuide);
        actionMapGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performMapGuide(v);
            }
        });
        // view
        mLayoutOverView = (ViewGroup)findViewById(R.id.layoutOverview);
        mTextTitleCity = (TextView)findViewById(R.id.textMainTitleCity);
        mTextOverView = (ExpandableTextView)findViewById(R.id.textMainOverview);
        View actionReadMore = findViewById(R.id.actionReadMore);
        actionReadMore.setOnClickListener(mReadMoreClick);
        // checkin
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performCheckIn(view);
            }
        });
        // Runs after the view fields above are assigned, since it writes to them and hides
        // category buttons.
        dataBind();
        // Subscribe Push
        if (!Common.isLoggedIn(getContext())) {
            // Logged-out users get a plain push subscription and no check-in button; logged-in
            // users subscribe under the email stored with the current login.
            ParseUtils.subscribe();
            // make hidden if logged out
            fab.setVisibility(View.GONE);
        } else {
            String email = Common.getCurrentLogin(getContext()).getString("email");
            ParseUtils.subscribeWithEmail(email);
        }
        // Ad banner
        AdPromotionManager.getInstance(getContext()).initializeAdBanner(
                (ViewGroup)findViewById(R.id.frameTopBanner),
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // bRet stays true for the items handled here; any other id takes the superclass result.
        boolean bRet = true;
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_settings) {
            performShowSettings();
        } else if (id == R.id.action_profiles) {
            performShowProfiles();
        } else if (id == R.id.action_search) {
            performShowSearch();
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make profile menu item hidden if not logged in
        MenuItem itemProfiles = menu.findItem(R.id.action_profiles);
        if (itemProfiles != null) {
            // This only ever hides the item when logged out; nothing here makes it visible again.
            if (!Common.isLoggedIn(getContext())) {
                itemProfiles.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the city overview in the current language and hides category buttons the city has no
     * entries for. Nothing beyond the title is set when the city id is 0 or negative.
     */
    private void dataBind() {
        String selection;
        Cursor cursor;
        // City
        Bundle bundleCity = Common.getCurrentCity(getContext());
        long idCity = bundleCity.getLong("id");
        String nameCity = bundleCity.getString("name");
        mTextTitleCity.setText(nameCity);
        if (idCity > 0) {
            String lang = Common.getCurrentLanguage(getContext());
            String field;
            // Only "en" selects the English column; every other language code, including "my-mm"
            // and "my-zg", reads description_mm.
            if ("en".equals(lang)) {
                field = "description_en";
            } else {
                field = "description_mm";
            }
            // The id is bound as a string argument so the query matches the single row for this
            // city.
            selection = "`_id` IS ?";
            cursor = getContext().getContentResolver().query(
                    DataContents.TABLE_CITY.getUri(),
                    null,
                    selection,
                    new String[]{String.valueOf(idCity)},
                    null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(field);
                    // If the column is missing, the overview section keeps its layout state; it is
                    // hidden only when the text is empty.
                    if (idx > -1) {
                        String overview = cursor.getString(idx);
                        if (!TextUtils.isEmpty(overview)) {
                            // Only "my-mm" converts the stored Zawgyi text to Unicode; with
                            // "my-zg", for example, the description_mm text is shown as stored.
                            // Either way the result is parsed as HTML.
                            if ("my-mm".equals(lang)) {
                                overview = MMFontConvert.zawgyiToUni(overview).toString();
                            }
                            mTextOverView.setText(Html.fromHtml(overview));
                        } else {
                            mLayoutOverView.setVisibility(View.GONE);
                        }
                    }
                }
                cursor.close();
            }
            // visible buttons
            if (!MainCategoryHelper.getInstance(getContext()).isEnabled(MainCategoryHelper.ID_PAGODA, idCity)) {
                View categoryView = findViewById(R.id.actionPlacePagoda);
                categoryView.setVisibility(View.GONE);
            }
            if (!MainCategoryHelper.getInstance(getContext()).isEnabled(MainCategoryHelper.ID_TO_PHOTOGRAPH, idCity)) {
                View categoryView = findViewById(R.id.actionPlaceToPhotograph);
                categoryView.setVisibility(View.GONE);
            }
            if (!MainCategoryHelper.getInstance(getContext()).isEnabled(MainCategoryHelper.ID_ATTRACTION, idCity)) {
                View categoryView = findViewById(R.id.actionPlaceAttraction);
                categoryView.setVisibility(View.GONE);
            }
            if (!MainCategoryHelper.getInstance(getContext()).isEnabled(MainCategoryHelper.ID_JETTY, idCity)) {
                View categoryView = findViewById(R.id.actionPlaceJetty);
                categoryView.setVisibility(View.GONE);
            }
        }
    }

    //
    // Events
    //
    private void performPlaceList(View v) {
        Intent intent = new Intent(MainActivity.this, PlaceListActivity.class);
        // Starts as an empty Bundle so putExtras still gets one if no case matches; each case
        // replaces it with that category's extras from MainCategoryHelper.
        Bundle extras = new Bundle();
        switch (v.getId()) {
            case R.id.actionRestraunt:
                extras = MainCategoryHelper.getInstance(getContext()).get(MainCategoryHelper.ID_RESTAURANT);
                break;
            case R.id.actionPlacePagoda:
                extras = MainCategoryHelper.getInstance(getContext()).get(MainCategoryHelper.ID_PAGODA);
                break;
            case R.id.actionHotel:
                extras = MainCategoryHelper.getInstance(getContext()).get(MainCategoryHelper.ID_HOTEL);
                break;
            case R.id.actionPlaceToPhotograph:
                extras = MainCategoryHelper.getInstance(getContext()).get(MainCategoryHelper.ID_TO_PHOTOGRAPH);
                break;
            case R.id.actionPlaceAttraction:
                extras = MainCategoryHelper.getInstance(getContext()).get(MainCategoryHelper.ID_ATTRACTION);
                break;
            case R.id.actionCruise:
                extras = MainCategoryHelper.getInstance(getContext()).get(MainCategoryHelper.ID_CRUISE);
                break;
            case R.id.actionPlaceJetty:
                extras = MainCategoryHelper.getInstance(getContext()).get(MainCategoryHelper.ID_JETTY);
                break;
        }
        intent.putExtras(extras);
        startActivity(intent);
        // Finishing here removes this home screen instance, so back from the place list does not
        // return to it.
        finish();
    }

    private void performShowSettings() {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    private void performShowProfiles() {
        Intent intent = new Intent(MainActivity.this, ProfilesActivity.class);
        startActivity(intent);
    }

    private void performShowSearch() {
        Intent intent = new Intent(MainActivity.this, SearchActivity.class);
        startActivity(intent);
    }

    private void performCheckIn(View v) {
        Intent intent = new Intent(MainActivity.this, AddCheckInActivity.class);
        startActivity(intent);
    }

    private void performMapGuide(View v) {
        Intent intent = new Intent(MainActivity.this, MapGuideActivity.class);
        startActivity(intent);
    }

    private View.OnClickListener mCategoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performPlaceList(v);
        }
    };

    private View.OnClickListener mReadMoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles first and then reads the new state: when expanded, the button gets the
            // action_read_more label and the expand-more icon; when collapsed, it gets
            // action_read_less and the expand-less icon.
            mTextOverView.toggle();
            Button btnAction = (Button) v;
            if (mTextOverView.isExpanded()) {
                btnAction.setText(R.string.action_read_more);
                btnAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_black_24dp, 0);
            } else {
                btnAction.setText(R.string.action_read_less);
                btnAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_black_24dp, 0);
            }
        }
    };
}
