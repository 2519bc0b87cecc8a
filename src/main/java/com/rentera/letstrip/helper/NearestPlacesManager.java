/*
 * Looks up the stored coordinates of one place, hotel, restaurant or cruise row through the app's
 * content provider, then runs a "Nearest" search query for items within a fixed radius of it and
 * shows the rows in a horizontal ViewPager. loadPlaces runs getNearest on an AsyncTask and hands
 * the resulting cursor to a GalleryPagerAdapter. That adapter builds one NearestPlaceFragment per
 * row, with the row's ids, type, category and title packed into a Bundle. The shared click
 * listener takes a Bundle from the clicked view's tag and opens PlaceDetailsActivity with it. The
 * manager keeps only the Context it was created with.
 */
package com.rentera.letstrip.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.activity.PlaceDetailsActivity;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.fragment.NearestPlaceFragment;

public class NearestPlacesManager {
    protected static final String TAG = NearestPlacesManager.class.getSimpleName();
    private final Context mContext;

    /**
     * Not a singleton: every call returns a new instance bound to the given Context, so callers
     * share no state.
     */
    public static NearestPlacesManager getInstance(Context context) {
        return new NearestPlacesManager(context);
    }

    private NearestPlacesManager(Context context) {
        this.mContext = context;
    }

    protected Context getContext(){
        return this.mContext;
    }

    /**
     * Returns null when type is empty or unknown, when the row is not found, or when its
     * coordinates are not both positive; otherwise it returns the provider's cursor, which the
     * caller then owns and must close. The selection string built for the row lookup is passed
     * again to the search query, this time with five arguments in the order latitude, longitude,
     * radius, language, typeId.
     */
    public Cursor getNearest(String type, long typeId){
        Cursor resultCursor = null;
        if (!TextUtils.isEmpty(type)){
            String selection = null;
            Uri uri = null;
            if ("place".equals(type)){
                uri = DataContents.TABLE_PLACE.getUri();
                selection = "`place`.`_id` IS ?";
            }else if ("hotel".equals(type)){
                uri = DataContents.TABLE_HOTEL.getUri();
                selection = "`hotel`.`_id` IS ?";
            }else if ("restaurant".equals(type)){
                uri = DataContents.TABLE_RESTAURANT.getUri();
                selection = "`restaurant`.`_id` IS ?";
            }else if ("cruise".equals(type)){
                uri = DataContents.TABLE_CRUISE.getUri();
                selection = "`cruise`.`_id` IS ?";
            }
            // For example "my-zg" is sent to the search as "my", while any other language code is
            // passed through unchanged.
            String language = Common.getCurrentLanguage(getContext());
            if ("my-mm".equals(language) || "my-zg".equals(language)) language = "my";
            double[] location = null;
            // uri stays null for any type other than the four handled above, so no lookup runs and
            // location stays null.
            if (uri != null){
                Cursor cursorItem = getContext().getContentResolver().query(uri, null, selection, new String[]{
                        String.valueOf(typeId)
                }, null);
                if (cursorItem != null){
                    // Only the first matching row is read; a missing latitude or longitude column
                    // leaves that coordinate at 0.
                    if (cursorItem.moveToFirst()){
                        location = new double[]{0,0};
                        int colIdx = cursorItem.getColumnIndex("latitude");
                        if (colIdx > -1){
                            location[0] = cursorItem.getDouble(colIdx);
                        }
                        colIdx = cursorItem.getColumnIndex("longitude");
                        if (colIdx > -1){
                            location[1] = cursorItem.getDouble(colIdx);
                        }
                    }
                    cursorItem.close();
                }
            }

            // Both coordinates must be strictly greater than zero; a coordinate left at 0 by a
            // missing column, or any zero or negative value, skips the search and the method
            // returns null.
            if (location != null && location[0] > 0 && location[1] > 0){
                uri = DataContents.getSearchUri("Nearest");
                // The radius goes into the query arguments as text, so 100 is sent as "100.0".
                float radius = 100;
                resultCursor = getContext().getContentResolver().query(uri, null, selection,  new String[]{
                        String.valueOf(location[0]),
                        String.valueOf(location[1]),
                        String.valueOf(radius),
                        language,
                        String.valueOf(typeId)
                }, null);
            }
        }
        return resultCursor;
    }

    /**
     * Does nothing unless parent contains the title, loading and pager views. The query runs on a
     * background thread, and every view change happens in the AsyncTask callbacks on the main
     * thread.
     */
    public void loadPlaces(final FragmentManager fragmentManager, ViewGroup parent, final String type, final long typeId){
        if (parent != null){
            final TextView textTitle = (TextView)parent.findViewById(R.id.textTitle);
            final ViewGroup loadingLayout = (ViewGroup)parent.findViewById(R.id.layoutNearByLoading);
            final ViewPager listLayout = (ViewPager)parent.findViewById(R.id.viewPagerNearBy);
            if (loadingLayout != null && listLayout != null && textTitle != null){
                AsyncTask<Void, Void, Cursor> asyncTask = new AsyncTask<Void, Void, Cursor>() {
                    @Override
                    protected Cursor doInBackground(Void... params) {
                        return getNearest(type, typeId);
                    }

                    @Override
                    protected void onPreExecute() {
                        // Hides the pager and shows the loading layout before the background query
                        // starts.
                        listLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onPostExecute(Cursor cursor) {
                        int count = 0;
                        // An empty cursor fails moveToFirst, is closed, and count stays 0 so the
                        // "no nearby" message is shown. A non-empty cursor is handed to the adapter,
                        // and the cursor of the adapter it replaces is closed.
                        if (cursor != null && cursor.moveToFirst()) {
                            count = cursor.getCount();
                            // The new adapter takes over the cursor, so it is not closed here;
                            // pages read from it later, when getItem is called.
                            GalleryPagerAdapter adapter = new GalleryPagerAdapter(fragmentManager, cursor);
                            PagerAdapter oldAdapter = listLayout.getAdapter();
                            listLayout.setAdapter(adapter);
                            if (oldAdapter instanceof GalleryPagerAdapter) {
                                ((GalleryPagerAdapter) oldAdapter).mCursor.close();
                            }
                        } else if (cursor != null) {
                            cursor.close();
                        }
                        // With three rows, for example, the pager is shown and the title reads the
                        // nearby caption; with none, the pager stays hidden and the no-nearby
                        // message is shown.
                        listLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                        if (count == 0){
                            textTitle.setText(R.string.message_no_nearby);
                        }else{
                            textTitle.setText(R.string.caption_nearby_list);
                        }
                        loadingLayout.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onCancelled() {
                        // On cancel, neither the list nor the loading indicator stays visible, and
                        // the title is left unchanged.
                        listLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                    }
                };
                asyncTask.execute((Void) null);
            }
        }

    }

    /**
     * Shared by every fragment the adapters create; it expects the clicked view's tag to be a
     * Bundle, and a null tag makes the click do nothing.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle tag = null;
            if (v.getTag() != null){
                tag = (Bundle)v.getTag();
            }
            performItemClick(tag);
        }
    };

    /**
     * Starts PlaceDetailsActivity from the manager's Context, with the Bundle entries as extras:
     * id, categoryType, category, categoryId and title as set in getItem.
     */
    private void performItemClick(Bundle tag){
        if (tag != null){
            Intent intent = new Intent(getContext(), PlaceDetailsActivity.class);
            intent.putExtras(tag);
            getContext().startActivity(intent);
        }
    }

    /**
     * The fragment array is sized once from the cursor's count at construction. Fragments are
     * created on first request and cached per position, so each position keeps the same fragment
     * instance.
     */
    public class GalleryPagerAdapter extends FragmentPagerAdapter {
        private final Cursor mCursor;
        private Fragment[] mFragments;

        public GalleryPagerAdapter(FragmentManager fragmentManager, Cursor cursor){
            super(fragmentManager);
            this.mCursor = cursor;
            if (this.mCursor != null){
                this.mFragments = new Fragment[this.mCursor.getCount()];
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // moveToPosition fails for a position outside the cursor, and in that case null is
            // returned.
            if (this.mCursor != null && mCursor.moveToPosition(position)){
                int colIdx = -1;
                // If the row has no itemId column, no fragment is created, and the cached slot is
                // returned even if it is still null.
                colIdx = mCursor.getColumnIndex("itemId");
                if (colIdx > -1){
                    Bundle tag = new Bundle();
                    tag.putLong("id", mCursor.getLong(colIdx));
                    colIdx = mCursor.getColumnIndex("type");
                    if (colIdx > -1){
                        tag.putString("categoryType", mCursor.getString(colIdx));
                    }
                    colIdx = mCursor.getColumnIndex("category");
                    if (colIdx > -1){
                        tag.putString("category", mCursor.getString(colIdx));
                    }
                    colIdx = mCursor.getColumnIndex("categoryid");
                    if (colIdx > -1){
                        tag.putLong("categoryId", mCursor.getLong(colIdx));
                    }
                    colIdx = mCursor.getColumnIndex("title");
                    if (colIdx > -1){
                        tag.putString("title", mCursor.getString(colIdx));
                    }

                    // Only the first request for a position builds a fragment; later calls reuse
                    // it and ignore the Bundle just read.
                    if (mFragments[position] == null){
                        NearestPlaceFragment nearestFragment = new NearestPlaceFragment();
                        nearestFragment.setArguments(tag);
                        nearestFragment.setOnClickListener(mItemClick);
                        mFragments[position] = nearestFragment;
                    }

                }

                fragment = mFragments[position];
            }
            return fragment;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 40% of the pager's width, so about two and a half pages are visible
            // at once.
            return (0.4f);
        }

        @Override
        public int getCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        protected void finalize() throws Throwable {
            // A replaced adapter's cursor is closed in loadPlaces; the last one when the adapter is
            // garbage-collected.
            if (mCursor != null)
                mCursor.close();
            super.finalize();
        }
    }
}
