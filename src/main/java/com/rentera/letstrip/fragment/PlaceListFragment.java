/*
 * Lists the places of one category in a RecyclerView through MainListAdapter, with an ad header
 * above the rows. getData builds the cursor: it limits rows to the current city and orders them by
 * the user's sort mode. The host reloads the list through notifyDataSetChanged, and a found
 * location is passed to the adapter before the same reload. Item taps and item menu actions open
 * the details or map screens, open the trip plan screen, or save a favorite. Each of these reads
 * the category from the fragment arguments "categoryType", "categoryId" and "category".
 */
package com.rentera.letstrip.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.rentera.letstrip.activity.AddTripPlanActivity;
import com.rentera.letstrip.activity.MapGuideActivity;
import com.rentera.letstrip.activity.PlaceDetailsActivity;
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.data.DataUtils;
import com.rentera.letstrip.data.MainListAdapter;
import com.rentera.letstrip.helper.AdPromotionManager;
import com.s16.app.ActivityHelper;
import com.s16.widget.FindLocationView;
import com.s16.widget.RecyclerViewHeader;

public class PlaceListFragment extends Fragment implements NotifyDataSetChangedListener, FindLocationView.OnFindLocationListener {
    protected static final String TAG = PlaceListFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private MainListAdapter mListAdapter;

    public PlaceListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_place_list, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // isSingleColumnLayout is false only for the "place" category when the screen is not a
        // phone in portrait, so only that case gets two grid columns.
        if (isSingleColumnLayout()) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        }

        final String categoryType = getArgsCategoryType().toLowerCase();

        mListAdapter = new MainListAdapter(getContext(), getData(), categoryType);
        // "place" items get white distance text. Every other category gets rounded image corners
        // instead.
        if ("place".equals(categoryType)) {
            mListAdapter.setDistanceTextColor(ContextCompat.getColor(getContext(), R.color.white));

        } else {
            mListAdapter.setCornerRadius(getResources().getDimension(R.dimen.item_image_corner_radius));
        }

        mListAdapter.setLoadMoreRecyclerView(mRecyclerView);
        mListAdapter.setOnListClickListener(mOnClickListener);

        mRecyclerView.setAdapter(mListAdapter);

        // The header goes on after the adapter is set, and the ad manager fills it for this
        // category type.
        RecyclerViewHeader recyclerViewHeader = RecyclerViewHeader.fromXml(getContext(), R.layout.layout_main_list_header);
        recyclerViewHeader.attachTo(mRecyclerView);
        AdPromotionManager.getInstance(getContext()).initializeListAdHeader(recyclerViewHeader, categoryType, null);

        return rootView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Skipped before onCreateView has made the adapter, and while getContext() is null,
        // because getData needs the context.
        if (mListAdapter != null && getContext() != null) {
            mListAdapter.changeCursor(getData());
        }
    }

    @Override
    public void onFoundLocation(Location location) {
        // The location goes to the adapter before the reload, so the new cursor is shown with it.
        if (mListAdapter != null) {
            mListAdapter.setLocation(location);
        }

        // Retrieve Places data
        notifyDataSetChanged();
    }

    /**
     * A failed location lookup leaves the list as it is.
     */
    @Override
    public void onFindLocationError() {

    }

    protected String getArgsCategoryType() {
        if (getArguments() != null) {
            final String value = getArguments().getString("categoryType");
            if (value != null) {
                return value.toLowerCase();
            }
        }
        return "";
    }

    protected String getArgsPlacesCategory() {
        // Falls back to the caption only when there are no arguments at all. Arguments without a
        // "category" key give null.
        return (getArguments() != null ? getArguments().getString("category") : getResources().getString(R.string.caption_place_list));
    }


    protected long getArgsCategoryId() {
        // Without a default, getLong gives 0 when arguments exist but lack "categoryId". It gives
        // 1 only when there are no arguments.
        return (getArguments() != null ? getArguments().getLong("categoryId") : 1);
    }

    protected boolean isSingleColumnLayout() {
        return (isSmallPortrait()
                || !"place".equals(getArgsCategoryType().toLowerCase()));
    }

    protected boolean isSmallPortrait() {
        // Tablets never count as small portrait, whatever their orientation.
        if (ActivityHelper.isTablet(getContext())) {
            return false;
        }
        final int orientation = ActivityHelper.getScreenOrientation(getContext());
        // portrait or reverse portrait
        return (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    /**
     * Returns null when the category type is empty. Otherwise the query runs on the table named by
     * the type, plus its "_item" and "_rate" tables, which the sort columns refer to.
     */
    protected Cursor getData() {
        final String categoryType = getArgsCategoryType();
        if (!TextUtils.isEmpty(categoryType)) {
            final long categoryId = getArgsCategoryId();

            String sortOrder;
            // For type "place": name mode sorts by `place_item`.`title` ASC, date mode sorts by
            // `place`.`updated_date` DESC, and any other mode sorts by `place_rate`.`rate` DESC.
            switch (Common.getSortMode(getContext())) {
                case Constants.SORT_MODE_NAME:
                    sortOrder = "`" + categoryType + "_item`.`title` ASC";
                    break;

                case Constants.SORT_MODE_DATE:
                    sortOrder = "`" + categoryType + "`.`updated_date` DESC";

                    break;

                default:
                    sortOrder = "`" + categoryType + "_rate`.`rate` DESC";
                    break;
            }

            String selection = null;
            String[] selectionArgs = null;

            // The city filter applies only when the current city id is above 0 and the type is not
            // "cruise". Otherwise every row of the category is listed.
            final long cityId = Common.getCurrentCity(getContext()).getLong("id");
            if (cityId > 0
                    && !"cruise".equals(categoryType)) {
                selection = "`" + categoryType.toLowerCase() + "`.`cityid` IS ?";
                selectionArgs = new String[] { String.valueOf(cityId) };
            }

            return DataUtils.getPlaces(getContext(), categoryType, categoryId, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    private MainListAdapter.OnListClickListener mOnClickListener = new MainListAdapter.OnListClickListener() {
        @Override
        public void onItemClick(View view, MainListAdapter adapter, int position, long id) {
            performItemClick(id);
        }

        @Override
        public void onMenuItemClick(MenuItem menuItem, MainListAdapter adapter, int position, long id) {
            // Menu ids not matched here are ignored.
            switch (menuItem.getItemId()) {
                case R.id.actionItemFavorite:
                    performFavorite(id, menuItem.isChecked());
                    break;

                case R.id.action_addto_guid:
                    performAddToGuide(id);
                    break;

                case R.id.action_map_guid:
                    performMapGuide(id);
                    break;

                case R.id.action_detail:
                    performItemClick(id);
                    break;


            }
        }
    };

    private void performItemClick(long id) {
        Intent intent = new Intent(getContext(), PlaceDetailsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("category", getArgsPlacesCategory());
        intent.putExtra("categoryType", getArgsCategoryType());
        intent.putExtra("categoryId", getArgsCategoryId());

        getContext().startActivity(intent);
    }

    private void performFavorite(long id, boolean isChecked) {
        final String categoryType = getArgsCategoryType().toLowerCase();
        // Saves the opposite of the menu item's current checked state, so each tap flips the
        // stored favorite.
        DataUtils.saveUserFavorite(getContext(), id, categoryType, !isChecked);
    }

    private void performAddToGuide(long id) {
        // Does nothing when the user is not logged in.
        if (Common.isLoggedIn(getContext())) {
            Intent intent = new Intent(getContext(),  AddTripPlanActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("categoryType", getArgsCategoryType());
            getContext().startActivity(intent);
        }
    }

    private void performMapGuide(long id) {
        final String categoryType = getArgsCategoryType();
        final String selection = "`" + categoryType.toLowerCase() + "`.`_id` IS ?";
        // Queries the single row for this id again to read its coordinates.
        final Cursor cursor = DataUtils.getPlaces(getContext(), categoryType, getArgsCategoryId(), selection, new String[] { String.valueOf(id) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = -1;
                double latitude = 0, longitude = 0;
                String title = null;

                index = cursor.getColumnIndex("latitude");
                // The map opens only when the row has a latitude column. A missing longitude stays
                // 0 and a missing title stays null.
                if (index > -1) {
                    latitude = cursor.getDouble(index);

                    index = cursor.getColumnIndex("longitude");
                    if (index > -1) {
                        longitude = cursor.getDouble(index);
                    }

                    index = cursor.getColumnIndex("title");
                    if (index > -1) {
                        title = cursor.getString(index);
                    }
                    // A stored -1 in either coordinate means the place has no position, so no map
                    // is opened.
                    if (latitude != -1 && longitude != -1) {
                        Intent intent = new Intent(getContext(), MapGuideActivity.class);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("title", title);
                        intent.putExtra("category", getArgsPlacesCategory());
                        startActivity(intent);
                    }
                }
            }
            cursor.close();
        }
    }
}
