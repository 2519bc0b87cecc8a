/*
 * Shows the current user's profile: an avatar, name and email header above a tabbed pager. Tab
 * titles come from the tabs_user_data array. The adapter creates the favourites, trip plan and
 * check-in fragments on first request. A floating add button is visible only while the pager
 * reports position 1, the trip plan tab, and it opens a dialog for a new trip plan. The options
 * menu always hides the friends list item and hides profile editing when nobody is logged in;
 * logging out clears the login through Common and then leaves the screen.
 */
package com.rentera.letstrip.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.fragment.AddNewTripPlanFragment;
import com.rentera.letstrip.fragment.UserCheckInFragment;
import com.rentera.letstrip.fragment.UserFavouriteFragment;
import com.rentera.letstrip.fragment.UserTripPlanFragment;
import com.rentera.letstrip.helper.AvatarImageManager;
import com.rentera.letstrip.helper.ImageLoader;
import com.s16.widget.CircleImageView;

public class ProfilesActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, NotifyDataSetChangedListener {
    protected static final String TAG = ProfilesActivity.class.getSimpleName();

    protected Context getContext() { return this; }

    /**
     * The floating add button, whose visibility is set on every onPageScrolled callback.
     */
    private View mActionAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PagePagerAdapter mPageAdapter = new PagePagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabbar);
        tabLayout.setupWithViewPager(mViewPager);

        CircleImageView imageAvatar = (CircleImageView) findViewById(R.id.imageProfilesAvatar);
        // default_avatar serves as both placeholder and error image, so a missing or failed avatar
        // URI still shows the default picture.
        Uri imageUri = AvatarImageManager.getInstance(getContext()).getAvatarImageUri();
        ImageLoader.with(getContext()).load(imageUri)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .dontAnimate()
                .into(imageAvatar);

        mActionAdd = findViewById(R.id.fab);
        mActionAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAddTripPlan(view); 
            }
        });
        
        TextView name = (TextView) findViewById(R.id.textProfilesTitle);
        TextView email = (TextView) findViewById(R.id.textProfilesSubtitle);
        // When no login Bundle is returned, the name and email views keep whatever text the layout
        // gives them.
        Bundle credentials = Common.getCurrentLogin(getContext());
        if (credentials != null) {
            name.setText(credentials.getString("name"));
            email.setText(credentials.getString("email"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profiles_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called before the menu is shown, so the login check below is redone each time; the null
        // checks let the menu resource leave either item out.
        MenuItem item = menu.findItem(R.id.action_friends_list);
        if (item != null) item.setVisible(false);
        
        item = menu.findItem(R.id.action_edit_profiles);
        if (item != null && !Common.isLoggedIn(getContext())) item.setVisible(false);
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            
        } else if (id == R.id.action_friends_list) {
            performShowFriendsList();
            
        } else if (id == R.id.action_edit_profiles) {
            performShowEditProfiles();
            
        } else if (id == R.id.action_settings) {
            // handle "Settings" command
            performShowSettings();

        } else if (id == R.id.action_logout) {
            // handle "Logout" command
            performLogOut();

        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The position is the leftmost visible page, so the button stays visible while swiping
        // from tab 1 toward tab 2 (position 1, offset 0.5). A swipe from tab 1 toward tab 0
        // reports position 0 and hides it at once.
        if (position == 1) {
            mActionAdd.setVisibility(View.VISIBLE);
        } else {
            mActionAdd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void notifyDataSetChanged() {
        
    }

    /**
     * Caches one fragment per title slot; FragmentPagerAdapter only calls getItem when its
     * FragmentManager has no fragment for that position yet.
     */
    private class PagePagerAdapter extends FragmentPagerAdapter {
        private final String[] mPageTitleArray;
        private Fragment mFragments[];
        
        public PagePagerAdapter(FragmentManager fm) {
            super(fm);
            // The number of titles sets both the tab count and the size of the fragment cache.
            mPageTitleArray = getResources().getStringArray(R.array.tabs_user_data);
            mFragments = new Fragment[mPageTitleArray.length];
        }

        @Override
        public Fragment getItem(int position) {
            // With no titles there is no page to build, so null is returned before the array is
            // indexed.
            if (getCount() == 0) {
                return null;
            }
            
            if (mFragments == null) {
                mFragments = new Fragment[getCount()];
            }

            if (mFragments[position] == null) {
                // Position 0 is favourites, 1 trip plans and 2 check-ins; the add button logic
                // relies on 1 being the trip plan tab.
                switch (position) {
                    case 0:
                        mFragments[position] = new UserFavouriteFragment();
                        break;
                    case 1:
                        mFragments[position] = new UserTripPlanFragment();
                        break;
                    case 2:
                        mFragments[position] = new UserCheckInFragment();
                        break;
                }
            }
            return mFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // toUpperCase() without arguments uses the device's default locale.
            return mPageTitleArray[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return mPageTitleArray == null ? 0 : mPageTitleArray.length;
        }
    }

    private void performShowFriendsList() {

    }

    private void performShowEditProfiles() {
        // Opens ProfilesEditActivity; the menu item is reachable only when a user is logged in.
        Intent profiles = new Intent(this, ProfilesEditActivity.class);
        startActivity(profiles);
    }

    /**
     * When the dialog accepts, this activity's notifyDataSetChanged runs first and the dialog is
     * dismissed after.
     */
    private void performAddTripPlan(View view) {
        AddNewTripPlanFragment dialog = new AddNewTripPlanFragment();
        dialog.setOnAcceptListener(new AddNewTripPlanFragment.OnAcceptListener() {
            @Override
            public void onAccept(Dialog dialog) {
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "AddNewTripPlanFragment");
    }

    private void performShowSettings() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    private void performLogOut() {
        // The login is cleared before the screen closes, so a later screen reads the logged-out
        // state.
        Common.logoutUser(getContext());
        onBackPressed();
    }
}
