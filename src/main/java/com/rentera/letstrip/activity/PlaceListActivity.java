/*
 * Shows the places of one category in a single fragment container and keeps that list current as
 * favourites or the sort mode change. On first creation onCreate adds a PlaceListFragment fed with
 * the launching intent's extras; after recreation it looks up the restored one instead. It then
 * hooks that fragment to the location view and registers an observer on the favourites URI.
 * Favourite changes, and sort-mode preference changes seen while the activity is started, both go
 * through notifyDataSetChanged. That method forwards the refresh to whatever fragment sits in the
 * container.
 */
package com.rentera.letstrip.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.fragment.PlaceListFragment;
import com.rentera.letstrip.fragment.SortingFragment;
import com.s16.widget.FindLocationView;

public class PlaceListActivity extends AppCompatActivity implements NotifyDataSetChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String TAG = PlaceListActivity.class.getSimpleName();
    
    private FindLocationView mLocationView;
    /**
     * Registered in onCreate and unregistered then nulled in onDestroy, so it lives for the whole
     * activity, not just while it is visible.
     */
    private ContentChangeObserver mContentChangeObserver; 
            
    protected Context getContext() { return this; }
            
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_list);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getArgsPlacesCategoryTitle());
        
        // The layout's floating action button is hidden on this screen.
        View view = (View)findViewById(R.id.fab);
        view.setVisibility(View.GONE);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        PlaceListFragment fragment = null;
        // Only a fresh start adds the fragment: after recreation the FragmentManager restores it
        // itself, and adding again would stack a second list in the container.
        if (savedInstanceState == null) {
            fragment = new PlaceListFragment();
            // The intent extras, including "title", become the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        } else {
            // The restored fragment is fetched only so it can be wired to the location view below.
            fragment = (PlaceListFragment)fragmentManager.findFragmentById(R.id.container);
        }
        
        mLocationView = (FindLocationView)findViewById(R.id.findLocationView);
        // The list fragment receives the location view's results directly.
        mLocationView.setOnFindLocationListener(fragment);
        mLocationView.show();
        
        mContentChangeObserver = new ContentChangeObserver();
        Uri uri = DataContents.TABLE_FAVOURITE.getUri();
        // Passing true also fires the observer for changes to any URI beneath the favourites URI.
        getContentResolver().registerContentObserver(uri, true, mContentChangeObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.place_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Up goes through onBackPressed, so it also opens MainActivity.
        if (id == android.R.id.home) {
            onBackPressed();
            
        } else if (id == R.id.action_settings) {
            // handle "Settings" command
            performShowSettings();
            
        } else if (id == R.id.action_sort) {
            // handle "Sort" command
            performSort();

        } else if (id == R.id.action_search) {
            // handle "Search" command
            performShowSearch();
            
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the location view receives the grant results.
        mLocationView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started before this activity finishes, so both back and up land on the
        // main screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached only between onStart and onStop; a preference change made while
        // this activity is stopped does not refresh the list.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Nulling the field keeps a second onDestroy pass from unregistering again.
        if (mContentChangeObserver != null) {
            getContentResolver().unregisterContentObserver(mContentChangeObserver);
            mContentChangeObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "prefs_sort_mode" key triggers a refresh; every other key is ignored.
        if ("prefs_sort_mode".equals(key)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The fragment is looked up on each call rather than kept, so after recreation the
        // restored instance is the one notified; a fragment that does not implement the listener
        // is skipped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null && fragment instanceof NotifyDataSetChangedListener) {
            ((NotifyDataSetChangedListener) fragment).notifyDataSetChanged();
        }
    }

    protected SharedPreferences getSharedPreferences() {
        return Common.getDefaultSharedPreferences(getContext());
    }

    /**
     * A null or empty "title" extra falls back to the caption_place_list string.
     */
    protected String getArgsPlacesCategoryTitle() {
        if (getIntent() != null) {
            String title = getIntent().getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        return getResources().getString(R.string.caption_place_list);
    }

    private void performShowSettings() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * The dialog opens with the stored mode preselected and lists labels from the caption_sorting
     * array; on accept the chosen index is saved as the new mode and the dialog is dismissed.
     */
    private void performSort() {
        int selection = Common.getSortMode(getContext());
        SortingFragment fragment = new SortingFragment();
        Bundle args = new Bundle();
        args.putInt("resid", R.array.caption_sorting);
        args.putInt("mode", selection);
        fragment.setArguments(args);
        fragment.setOnAcceptListener(new SortingFragment.OnAcceptListener() {
            @Override
            public void onAccept(Dialog dialog, int which) {
                Common.saveSortMode(getContext(), which);
                dialog.dismiss();
            }
        });
        fragment.show(getSupportFragmentManager(), "SortingFragment");
    }

    private void performShowSearch() {
        Intent search = new Intent(this, SearchActivity.class);
        startActivity(search);
    }

    private class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver() {
            // The Handler binds to the thread that builds the observer, here the main thread in
            // onCreate, so onChange can touch the fragment directly.
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "onContentChanged");
            notifyDataSetChanged();
        }
    }
}
