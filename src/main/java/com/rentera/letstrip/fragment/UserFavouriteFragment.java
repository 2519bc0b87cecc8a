/*
 * Lists the logged-in user's favourites in a RecyclerView backed by a UserFavourite cursor, newest
 * first, and shows a single message row when there are none. A ContentObserver on the favourites
 * table and the remove action both call notifyDataSetChanged, which swaps a fresh getData cursor
 * into the adapter. A row tap, or detail from the row's popup, opens PlaceDetailsActivity with the
 * row's Bundle as extras; remove passes the row's id and type to DataUtils.saveUserFavorite. Each
 * bound row looks up its title and subtitle in the item table for its type. It loads its photo
 * through ImageLoader and takes its star rating and distance from the favourites row.
 */
package com.rentera.letstrip.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.activity.PlaceDetailsActivity;
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.DataUtils;
import com.rentera.letstrip.data.RecyclerViewHolder;
import com.rentera.letstrip.helper.ImageLoader;
import com.rentera.letstrip.helper.PhotoManager;
import com.s16.data.CursorRecyclerViewAdapter;
import com.s16.drawing.RatingStarsDrawable;
import com.s16.widget.PopupMenuCompat;

/**
 * Implements NotifyDataSetChangedListener, so the list can be reloaded through that interface as
 * well as by its own observer.
 */
public class UserFavouriteFragment extends Fragment implements NotifyDataSetChangedListener {

    protected static final String TAG = UserFavouriteFragment.class.getSimpleName();

    private ContentChangeObserver mContentChangeObserver;
    private ListAdapter mListAdapter;

    /**
     * Bundle of the row last tapped or opened through its more button. It holds id (the reference
     * id), categoryType and, when the cursor has them, category and categoryId, and it becomes the
     * intent extras in performItemClick.
     */
    private Bundle mSelectedItem;

    /**
     * Shared by every row's more button; the tag set in onBindViewHolder is the row's Bundle,
     * which is stored before the popup shows.
     */
    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        @SuppressLint("RtlHardcoded")
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                mSelectedItem = (Bundle)v.getTag();
            }
            // Anchored at the button's top right; the literal RIGHT is why the RtlHardcoded
            // warning is suppressed.
            PopupMenuCompat menu = new PopupMenuCompat(getContext(), v, Gravity.RIGHT | Gravity.TOP);
            menu.inflate(R.menu.list_popup_favorite);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Popup choices go through the fragment's onOptionsItemSelected, the same path
                    // an options menu would take.
                    return onOptionsItemSelected(item);
                }
            });
            menu.show();
        }
    };

    /**
     * Handles taps on a whole row; it stores the row's Bundle and then opens the details screen.
     */
    private View.OnClickListener mListItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() != null) {
                mSelectedItem = (Bundle)v.getTag();
            }
            performItemClick(v);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter gets its first cursor here; notifyDataSetChanged later swaps in new ones.
        mListAdapter = new ListAdapter(getContext(), getData());
        recyclerView.setAdapter(mListAdapter);

        mContentChangeObserver = new ContentChangeObserver();
        Uri uri = DataContents.TABLE_FAVOURITE.getUri();
        getContext().getContentResolver().registerContentObserver(uri, true, mContentChangeObserver);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Detail takes the same path as a row tap, and performItemClick ignores the null view.
        // Both handled items still return the base class's result.
        if(item.getItemId() == R.id.action_detail) {
            performItemClick(null);
        } else if(item.getItemId() == R.id.action_remove_favorite) {
            performRemoveFavorite();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // The view's observer and cursor go with it; onCreateView makes new ones. Clearing the
        // field makes a repeated onDestroyView skip unregistering.
        if(mContentChangeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentChangeObserver);
            mContentChangeObserver = null;
        }
        mListAdapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void notifyDataSetChanged() {
        // The adapter exists only after onCreateView, so a call made before that is ignored.
        if(mListAdapter != null) {
            mListAdapter.changeCursor(getData());
        }
    }

    /**
     * Passes the folded language and the current user id as selection arguments to the
     * UserFavourite URI, sorted by updated_date descending. "my-mm" and "my-zg" are both sent as
     * "my".
     */
    protected Cursor getData() {
        Bundle user = Common.getCurrentLogin(getContext());
        String language = Common.getCurrentLanguage(getContext());
        if ("my-mm".equals(language) || "my-zg".equals(language)) language = "my";
        long userid = user.getLong("id");
        Uri uri = DataContents.getAnyUri("UserFavourite");
        return getContext().getContentResolver().query(uri, null, null,
            new String[]{language, String.valueOf(userid)}, "`updated_date` DESC");
    }

    /**
     * Does nothing until a row has been selected. Otherwise the activity gets every key in the
     * stored Bundle as extras.
     */
    private void performItemClick(View view) {
        if(mSelectedItem != null) {
            Intent intent = new Intent(getContext(), PlaceDetailsActivity.class);
            intent.putExtras(mSelectedItem);
            getContext().startActivity(intent);
        }
    }

    private void performRemoveFavorite() {
        if(mSelectedItem != null) {
            // The Bundle's id and categoryType identify the favourite; the list is then requeried
            // right away.
            DataUtils.saveUserFavorite(getContext(),
                mSelectedItem.getLong("id"), mSelectedItem.getString("categoryType"), true);

            notifyDataSetChanged();
        }
    }

    /**
     * Adds an empty-state row on top of the cursor adapter by overriding the count, the view type
     * and the position-based bind.
     */
    private class ListAdapter extends CursorRecyclerViewAdapter<RecyclerViewHolder> {
        public ListAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            View view;
            // view type 1 is the "no favourites" message row
            if(viewType == 1) {
                view = inflater.inflate(R.layout.list_item_simple, parent, false);
            } else {
                view = inflater.inflate(R.layout.list_item_favourite, parent, false);
            }
            return new RecyclerViewHolder(view);
        }

        /**
         * Never reports zero, so the message row has a slot. For example, 0 favourites gives 1
         * item, and 3 favourites gives 3.
         */
        @Override
        public int getItemCount() {
            int itemCount = super.getItemCount();
            if(itemCount == 0) {
                itemCount = 1;
            }
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // When the cursor is empty every position has type 1, and only position 0 exists.
            // Otherwise all rows have type 0.
            return super.getItemCount() == 0 ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder viewHolder, int position) {
            // An empty result is bound with a null cursor, which the three-argument overload
            // treats as the message row, so the base class never positions an empty cursor.
            if(super.getItemCount() == 0) {
                onBindViewHolder(getContext(), viewHolder, null);
            } else {
                super.onBindViewHolder(viewHolder, position);
            }
        }

        @Override
        public void onBindViewHolder(Context context, RecyclerViewHolder viewHolder, Cursor cursor) {
            if(cursor == null) {
                // The message layout's root view is the TextView itself.
                TextView textItemMessage = (TextView) viewHolder.getItemView();
                textItemMessage.setGravity(Gravity.TOP);
                textItemMessage.setText(R.string.message_no_favorite);
            } else {
                ViewGroup view = (ViewGroup) viewHolder.getItemView();

                int colIdx;
                long refrenceid = -1;
                String categoryType = null;
                colIdx = cursor.getColumnIndex("refrenceid");
                if(colIdx > -1) {
                    refrenceid = cursor.getLong(colIdx);
                }
                colIdx = cursor.getColumnIndex("type");
                if(colIdx > -1) {
                    categoryType = cursor.getString(colIdx);
                }

                // The Bundle is both the row's tag and the more button's tag, so either listener
                // picks up the same item.
                Bundle tags = new Bundle();
                tags.putLong("id", refrenceid);
                tags.putString("categoryType", categoryType);
                colIdx = cursor.getColumnIndex("category");
                if(colIdx > -1) {
                    tags.putString("category", mCursor.getString(colIdx));
                }
                colIdx = cursor.getColumnIndex("categoryid");
                if(colIdx > -1) {
                    tags.putLong("categoryId", mCursor.getLong(colIdx));
                }

                view.setTag(tags);
                view.setClickable(true);
                view.setOnClickListener(mListItemClickListener);

                ImageButton buttonMore = (ImageButton)view.findViewById(R.id.actionItemMore);
                buttonMore.setTag(tags);
                buttonMore.setOnClickListener(mMoreClickListener);

                TextView textImageBottom = (TextView) view.findViewById(R.id.textItemDistance);
                // A fresh drawable starting at 0 stars is made on every bind, so a row without a
                // usable rating shows no stars from a recycled row.
                RatingStarsDrawable starsDrawable = new RatingStarsDrawable(getContext());
                int hotColor = ContextCompat.getColor(getContext(), R.color.star_small_color_hot);
                starsDrawable.setHotColor(hotColor);
                starsDrawable.setValue(0);
                textImageBottom.setCompoundDrawablesWithIntrinsicBounds(starsDrawable, null, null, null);

                ImageView imageItem = (ImageView) view.findViewById(R.id.imageItem);
                TextView textItemTitle = (TextView) view.findViewById(R.id.textItemTitle);
                TextView textItemSubTitle = (TextView) view.findViewById(R.id.textItemSubTitle);
                // Cleared so that a recycled row shows nothing of the favourite bound before.
                textItemTitle.setText(null);
                textItemSubTitle.setText(null);
                textImageBottom.setText(null);

                // The photo and item lookup need both a reference id and a type. Without them the
                // texts stay cleared.
                if(refrenceid > -1 && categoryType != null) {
                    imageItem.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // Photo URI for the item's id and type at "normal" size; the placeholder shows
                    // until the image loads.
                    Uri imageUri = PhotoManager.getInstance(getContext()).getPhotoUri(refrenceid, categoryType, null, "normal");

                    ImageLoader.with(getContext()).load(imageUri)
                        .placeholder(R.drawable.default_img_large)
                        .into(imageItem);

                    String language = Common.getCurrentLanguage(getContext());
                    if ("my-mm".equals(language) || "my-zg".equals(language)) language = "my";

                    // The type selects the item table. Any other type leaves uri null, and the
                    // title and subtitle stay empty.
                    Uri uri = null;
                    if("place".equals(categoryType)) {
                        uri = DataContents.TABLE_PLACE_ITEM.getUri();
                    } else if("hotel".equals(categoryType)) {
                        uri = DataContents.TABLE_HOTEL_ITEM.getUri();
                    } else if("restaurant".equals(categoryType)) {
                        uri = DataContents.TABLE_RESTAURANT_ITEM.getUri();
                    } else if("cruise".equals(categoryType)) {
                        uri = DataContents.TABLE_CRUISE_ITEM.getUri();
                    }

                    if(uri != null) {
                        // The selection column is built from the type, so "hotel" queries
                        // `hotelid`, matched with the reference id and language. Only the first
                        // matching row is read.
                        Cursor itemCursor = getContext().getContentResolver().query(uri, null,
                            "`" + categoryType + "id` IS ? AND `language` IS ?",
                            new String[]{String.valueOf(refrenceid), language}, null);
                        if(itemCursor != null) {
                            if(itemCursor.moveToFirst()) {
                                colIdx = itemCursor.getColumnIndex("title");
                                if (colIdx > -1) {
                                    textItemTitle.setText(Common.getTranslatedText(getContext(), itemCursor.getString(colIdx)));
                                }
                                colIdx = itemCursor.getColumnIndex("subtitle");
                                if (colIdx > -1) {
                                    textItemSubTitle.setText(Common.getTranslatedText(getContext(), itemCursor.getString(colIdx)));
                                }
                                // The rating comes from the favourites cursor: the item tables
                                // have no rate or numusers.
                                colIdx = cursor.getColumnIndex("rate");
                                if (colIdx > -1) {
                                    int rate = cursor.getInt(colIdx);
                                    colIdx = cursor.getColumnIndex("numusers");
                                    int numusers = cursor.getInt(colIdx);
                                    // Stars are set only when both values are positive, which also
                                    // keeps the division away from zero.
                                    if(rate > 0 && numusers > 0) {
                                        // Average rating rounded to whole stars. For example, rate
                                        // 14 over 3 users gives 4.67, which rounds to 5.
                                        int rateVal = Math.round((float) rate / numusers);
                                        starsDrawable.setValue(rateVal);
                                    }
                                }

                                colIdx = cursor.getColumnIndex("latitude");
                                if (colIdx > -1) {
                                    double latitude = cursor.getDouble(colIdx);
                                    // Longitude stays 0.0 when its column is absent.
                                    double longitude = 0.0;
                                    colIdx = cursor.getColumnIndex("longitude");
                                    if (colIdx > -1) {
                                        longitude = cursor.getDouble(colIdx);
                                    }
                                    // -1.0 in either coordinate marks a missing location, and the
                                    // distance text is then set to empty_string.
                                    if (latitude != -1.0d && longitude != -1.0d) {
                                        textImageBottom.setText(Common.latLonToDistance(getContext(), latitude, longitude));
                                    } else {
                                        textImageBottom.setText(R.string.empty_string);
                                    }
                                }
                            }
                            // Closed whether or not a matching item row was found.
                            itemCursor.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * The no-argument Handler uses the main-thread looper of onCreateView, so onChange can swap
     * the adapter's cursor directly.
     */
    private class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "onContentChanged");
            notifyDataSetChanged();
        }
    }
}
