/*
 * Binds rows of a database cursor to RecyclerView cards for places or destinations, showing them
 * in pages of 20 as the user scrolls. getItemCount caps the rows at the page limit plus one, and
 * getItemViewType makes the row past the limit a progress row. The scroll listener added by
 * setLoadMoreRecyclerView calls onLoadMore, whose delayed runnable raises the limit and refreshes
 * the list. Each bound card is tagged with its row id and position, which the click, favorite and
 * popup-menu listeners copy into mSelectedPosition before reporting to the single
 * OnListClickListener. No rows appear until setLoadMoreRecyclerView has turned paging on.
 */
package com.rentera.letstrip.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.rentera.letstrip.helper.AdPromotionManager;
import com.rentera.letstrip.helper.ImageLoader;
import com.rentera.letstrip.helper.PhotoManager;
import com.s16.drawing.Color;
import com.s16.drawing.RatingStarsDrawable;
import com.s16.widget.ButtonMenuItem;
import com.s16.widget.CheckableImageButton;
import com.s16.widget.PopupMenuCompat;

public class MainListAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    protected static final String TAG = MainListAdapter.class.getSimpleName();
    /**
     * Page size: mItemCount starts at this value and grows by it on each load.
     */
    private final int PAGE_ITEM_COUNT = 20;

    private final int VIEW_ITEM = 1;
    /**
     * Returned by getItemViewType for a row at or beyond the current page limit, and inflates the
     * progress layout instead of the item layout.
     */
    private final int VIEW_PROG = 0;
    /**
     * Set only by setLoadMoreRecyclerView; while it is false, getItemCount reports zero rows.
     */
    private boolean mEnabledLoadMore;
    private int mItemCount;
    /**
     * Recomputed on every getItemCount call. It becomes true once the cursor holds no more rows
     * than the count reported, and onBindViewHolder then collapses the progress row.
     */
    private boolean mNoMoreLoad;
    private int mLastVisibleItem, mTotalItemCount;
    /**
     * A load starts when the last visible position comes within this many rows of the end.
     */
    private int mVisibleThreshold = 5;
    /**
     * Set after each trigger and cleared only by the delayed runnable in onLoadMore, so a burst of
     * scroll events starts at most one load.
     */
    private boolean mLoading;

    private float mImageCorner;
    private String mCategoryType;
    private Location mLocation;
    private int mLayoutResId;
    /**
     * Zero means the distance text keeps its layout's own color.
     */
    private int mDistanceTextColor;

    private final Context mContext;
    /**
     * A Handler made with no arguments is bound to the Looper of the thread that builds the
     * adapter, so the paging runnable runs on that thread.
     */
    private final Handler mHandler;

    private Cursor mCursor;
    private int mRowIDColumn;
    private String mRowIDColumnName;
    /**
     * True only while mCursor is non-null; every read of mCursor in this class checks it first.
     */
    private boolean mDataValid;

    /**
     * Id and position last read from a clicked view's tag. The three listeners share it, so a
     * popup-menu choice reports the row whose more button opened the menu.
     */
    private IdPositionStruct mSelectedPosition;
    private OnListClickListener mOnItemClickListener;

    private MainListAdapter(Context context) {
        mContext = context;
        mHandler = new Handler();
    }

    public MainListAdapter(final Context context, Cursor cursor, String categoryType) {
        this(context);

        mRowIDColumnName = "_id";
        boolean cursorPresent = cursor != null;
        mCursor = cursor;
        mDataValid = cursorPresent;
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _id column,
        // so such a cursor fails here.
        mRowIDColumn = cursorPresent ? cursor.getColumnIndexOrThrow(mRowIDColumnName) : -1;
        mCategoryType = categoryType;

        // Places use their own item layout; every other category type uses the destination layout.
        if ("place".equals(mCategoryType)) {
            mLayoutResId = R.layout.list_item_place;
        } else {
            mLayoutResId = R.layout.list_item_destination;
        }

        if (mDataValid) {
        }
    }

    public void setLoadMoreRecyclerView(RecyclerView recyclerView) {
        // Paging needs a LinearLayoutManager to read the last visible position. With a null view
        // or any other manager, paging stays off and getItemCount returns 0.
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            mEnabledLoadMore = true;
            mItemCount = PAGE_ITEM_COUNT;
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    mTotalItemCount = linearLayoutManager.getItemCount();
                    mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 21 rows reported, scrolling until position 16 is visible gives
                    // 21 <= 16 + 5 and starts a load. The flag can be set after the call because
                    // the load itself runs later on the handler.
                    if (!mLoading && mTotalItemCount <= mLastVisibleItem + mVisibleThreshold) {
                        // End has been reached
                        onLoadMore();
                        mLoading = true;
                    }
                }
            });
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected Resources getResources() {
        return getContext().getResources();
    }


    private void onLoadMore() {
        // With no valid cursor, nothing is posted.
        if (mDataValid) {
            // Show the next page of items after a 3 second delay.
            mHandler.postDelayed(new Runnable() {
                public void run() {

                    mLoading = false;
                    // Example: a 45-row cursor first shows 21 rows (20 items plus the progress
                    // row), then 41, then all 45 once mItemCount reaches 60.
                    mItemCount += PAGE_ITEM_COUNT;
                    notifyDataSetChanged();
                }
            }, 3 * 1000);
        }
    }

    /**
     * Returns the cursor used to access the array of items.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no cursor or the cursor cannot reach the position.
        return mDataValid && mCursor.moveToPosition(position) ? mCursor.getLong(mRowIDColumn) : 0;
    }

    public void setCornerRadius(float value) {
        mImageCorner = value;
    }

    public void setDistanceTextColor(int color) {
        mDistanceTextColor = color;
    }

    /**
     * The adapter owns its cursor: the old one is closed before the swap, and passing the current
     * cursor again does nothing.
     */
    public void changeCursor(Cursor newCursor) {
        if (newCursor != mCursor) {
            final Cursor oldCursor = mCursor;
            if (oldCursor != null) {
                oldCursor.close();
            }

            mCursor = newCursor;
            if (newCursor != null) {
                // Throws if the new cursor has no _id column; by then the old cursor is already
                // closed and mCursor already replaced.
                mRowIDColumn = newCursor.getColumnIndexOrThrow(mRowIDColumnName);
                mDataValid = true;
                // notify the observers about the new cursor
                notifyDataSetChanged();
            } else {
                mRowIDColumn = -1;
                mDataValid = false;
                // notify the observers about the lack of a data set
                notifyDataSetChanged();
            }
        }

    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int layoutResId = mLayoutResId;
        // Progress rows use their own layout; every other type uses the item layout chosen in the
        // constructor.
        if (viewType == VIEW_PROG) {
            layoutResId = R.layout.list_item_progress;
        }
        View v = inflater.inflate(layoutResId, parent, false);
        return new RecyclerViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder viewHolder, int position) {
        if (viewHolder != null) {
            // Once every row fits, the progress row is shrunk to zero height as well as hidden, so
            // it leaves no gap at the end of the list.
            if (mNoMoreLoad && viewHolder.getItemViewType() == VIEW_PROG) {
                android.view.ViewGroup.LayoutParams params = viewHolder.getItemView().getLayoutParams();
                params.height = 0;
                viewHolder.getItemView().setLayoutParams(params);

                viewHolder.getItemView().setVisibility(View.GONE);
            } else if (mDataValid && viewHolder.getItemViewType() == VIEW_ITEM && mCursor.moveToPosition(position)) {
                final View view = viewHolder.getItemView();

                // The tag holds the row id and the adapter position at bind time; the click
                // listeners read it back instead of querying the cursor.
                IdPositionStruct idPosition = new IdPositionStruct();
                int colIdx = mCursor.getColumnIndex("_id");
                idPosition.id = mCursor.getLong(colIdx);
                idPosition.position = position;
                view.setTag(idPosition);
                view.setClickable(true);
                view.setOnClickListener(mItemClickListener);

                // Looks up a listing promotion for this category type and row id. If one exists,
                // the promotion frame is tinted with its stored color and shown; otherwise the
                // frame is hidden. The promotion cursor is closed whether or not it had rows.
                Cursor cursorPromotion = AdPromotionManager.getInstance(getContext())
                        .getAdPromotionData("`promotion`.`type` IS ? AND `promotion`.`refrenceid` IS ? AND `promotion`.`promotetype` IS 'listing'",
                                new String[]{mCategoryType, String.valueOf(idPosition.id)});
                final ViewGroup frameItemPromotion = (ViewGroup) view.findViewById(R.id.frameItemPromotion);
                if (frameItemPromotion != null) {
                    boolean visible = false;
                    if (cursorPromotion != null) {
                        if (cursorPromotion.moveToFirst()) {
                            visible = true;

                            colIdx = cursorPromotion.getColumnIndex("color");
                            int color = cursorPromotion.getInt(colIdx);
                            Color backgroundColor = new Color(color, 100);
                            frameItemPromotion.setBackgroundColor(backgroundColor.getARGB());
                        }

                        cursorPromotion.close();
                    }

                    frameItemPromotion.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                final TextView textImageBottom = (TextView) view.findViewById(R.id.textItemDistance);
                // A new stars drawable at value 0 is made on each bind, so a recycled card never
                // keeps the previous row's rating.
                RatingStarsDrawable ratingDraw = new RatingStarsDrawable(getContext());

                @ColorInt
                int starColor = ContextCompat.getColor(getContext(), R.color.star_small_color_hot);
                ratingDraw.setHotColor(starColor);
                ratingDraw.setValue(0);

                textImageBottom.setCompoundDrawablesWithIntrinsicBounds(ratingDraw, null, null, null);
                // Zero, the default, leaves the text color as the layout set it.
                if (mDistanceTextColor != 0) {
                    textImageBottom.setTextColor(mDistanceTextColor);
                }

                ImageButton buttonMore = (ImageButton) view.findViewById(R.id.actionItemMore);
                buttonMore.setTag(idPosition);
                buttonMore.setOnClickListener(mMoreClickListener);

                CheckableImageButton buttonFavorite = (CheckableImageButton) view.findViewById(R.id.actionItemFavorite);
                buttonFavorite.setTag(idPosition);
                // Reset to unchecked before the userid check below, because views are recycled.
                buttonFavorite.setChecked(false);
                buttonFavorite.setOnClickListener(mItemFavoriteClick);

                if (!Common.isLoggedIn(getContext())) {
                    buttonFavorite.setVisibility(View.GONE);
                }

                final ImageView imageView = (ImageView) view.findViewById(R.id.imageItem);
                // Places load the normal-size photo with the large placeholder; every other
                // category loads the small photo with the small placeholder.
                if ("place".equals(mCategoryType)) {
                    Uri uriImg = PhotoManager.getInstance(getContext()).getPhotoUri(idPosition.id, mCategoryType, null, "normal");

                    ImageLoader.with(getContext())
                            .load(uriImg)
                            .placeholder(R.drawable.default_img_large)
                            .into(imageView);
                } else {
                    Uri uriImg = PhotoManager.getInstance(getContext()).getPhotoUri(idPosition.id, mCategoryType, null, "small");

                    ImageLoader.with(getContext())
                            .load(uriImg)
                            .placeholder(R.drawable.default_img_small)
                            .into(imageView);
                }

                TextView textItemTitle = (TextView) view.findViewById(R.id.textItemTitle);
                TextView textItemSubTitle = (TextView) view.findViewById(R.id.textItemSubTitle);

                String text;
                colIdx = mCursor.getColumnIndex("title");
                // When the title or subtitle column is missing, the view keeps whatever text it
                // already had.
                if (colIdx > -1) {
                    text = mCursor.getString(colIdx);
                    textItemTitle.setText(Common.getTranslatedText(getContext(), text));
                }
                colIdx = mCursor.getColumnIndex("subtitle");
                if (colIdx > -1) {
                    text = mCursor.getString(colIdx);
                    textItemSubTitle.setText(Common.getTranslatedText(getContext(), text));
                }

                // Favorite
                colIdx = mCursor.getColumnIndex("userid");
                if (colIdx > -1) {
                    // A NULL or zero userid means the row is not a favorite; any positive id
                    // checks the button.
                    int userid = mCursor.isNull(colIdx) ? 0 : mCursor.getInt(colIdx);
                    buttonFavorite.setChecked(userid > 0);
                }

                // Rate
                int rate, totalUsers, rateVal;
                colIdx = mCursor.getColumnIndex("rate");
                if (colIdx > -1) {
                    rate = mCursor.getInt(colIdx);

                    colIdx = mCursor.getColumnIndex("numusers");
                    if (colIdx > -1) {
                        totalUsers = mCursor.getInt(colIdx);

                        // The rating is the rounded average: a rate of 14 from 3 users gives 4.67,
                        // which rounds to 5. If either value is zero, the stars stay at 0.
                        if (rate > 0 && totalUsers > 0) {
                            rateVal = Math.round((float) rate / totalUsers);

                            ratingDraw.setValue(rateVal);
                        }
                    }
                }

                // Distance
                double lat;
                // Longitude falls back to 0 when its column is missing, but the latitude column
                // must exist for any distance text to be set.
                double lon = 0;
                colIdx = mCursor.getColumnIndex("latitude");
                if (colIdx > -1) {
                    lat = mCursor.getDouble(colIdx);
                    colIdx = mCursor.getColumnIndex("longitude");
                    if (colIdx > -1) {
                        lon = mCursor.getDouble(colIdx);
                    }

                    // Without a current location, the distance text is cleared.
                    if (mLocation != null) {
                        double[] location = {mLocation.getLatitude(), mLocation.getLongitude()};
                        textImageBottom.setText(Common.latLonToDistance(location, lat, lon));
                    } else {
                        textImageBottom.setText(R.string.empty_string);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        // Example: 45 rows with mItemCount 20 gives min(45, 21) = 21, the last being the progress
        // row, and mNoMoreLoad false; with mItemCount 60 it gives 45 and mNoMoreLoad true.
        int count = 0;
        if (mDataValid) {
            int curCount = mCursor.getCount();

            if (mEnabledLoadMore) {
                count = Math.min(curCount, mItemCount + 1);
                mNoMoreLoad = curCount == count;
            }
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Because getItemCount caps the count at mItemCount + 1, at most one row, the last, is a
        // progress row.
        return mDataValid && mEnabledLoadMore && mItemCount <= position ? VIEW_PROG : VIEW_ITEM;
    }

    public void setOnListClickListener(OnListClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Single callback for both card taps and menu or favorite actions. Each call receives the
     * position and row id stored in the tapped view's tag.
     */
    public interface OnListClickListener {
        void onItemClick(View view, MainListAdapter listAdapter, int position, long id);

        void onMenuItemClick(MenuItem menuItem, MainListAdapter listAdapter, int position, long id);
    }

    /**
     * Row id and adapter position captured at bind time and attached as a view tag.
     */
    private class IdPositionStruct {
        public long id;
        public int position;
    }

    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("RtlHardcoded")
        public void onClick(View v) {
            if (v.getTag() != null) {
                mSelectedPosition = (IdPositionStruct) v.getTag();
            }

            // The popup is anchored to the tapped more button. Logged-in users get the larger
            // menu.
            final PopupMenuCompat menu = new PopupMenuCompat(getContext(), v, Gravity.TOP | Gravity.RIGHT);
            if (Common.isLoggedIn(getContext())) {
                menu.inflate(R.menu.list_popup_login);
            } else {
                menu.inflate(R.menu.list_popup);
            }
            menu.setOnMenuItemClickListener(mMenuItemClick);
            menu.show();

            // For the cruise category the map entry is hidden, after the menu has been shown.
            if ("cruise".equals(mCategoryType)) {
                menu.getMenu().findItem(R.id.action_map_guid).setVisible(false);
            }
        }
    };

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                mSelectedPosition = (IdPositionStruct) v.getTag();
            }

            if (mOnItemClickListener != null && mSelectedPosition != null) {
                mOnItemClickListener.onItemClick(v, MainListAdapter.this, mSelectedPosition.position, mSelectedPosition.id);
            }
        }
    };

    /**
     * Menu choices report the row stored by the more button. Returning false leaves the click
     * unconsumed.
     */
    private PopupMenu.OnMenuItemClickListener mMenuItemClick = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (mOnItemClickListener != null && mSelectedPosition != null) {
                mOnItemClickListener.onMenuItemClick(item, MainListAdapter.this, mSelectedPosition.position, mSelectedPosition.id);
            }
            return false;
        }
    };

    private View.OnClickListener mItemFavoriteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                mSelectedPosition = (IdPositionStruct) v.getTag();
            }

            if (mOnItemClickListener != null && mSelectedPosition != null) {
                // The favorite button is wrapped as a MenuItem, so the listener handles it through
                // the same onMenuItemClick path as the popup actions.
                MenuItem item = new ButtonMenuItem(v);
                mOnItemClickListener.onMenuItemClick(item, MainListAdapter.this, mSelectedPosition.position, mSelectedPosition.id);
            }
        }
    };
}
