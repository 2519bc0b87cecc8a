/*
 * Lists the entries of one trip plan, picked by the "id" intent extra, from a content provider
 * query. The rows are sorted by a stored sort mode and kept current by a ContentObserver on the
 * trip plan table. The observer, the sort dialog and a confirmed delete all call
 * notifyDataSetChanged, which runs getData again and swaps the new cursor into the adapter. The
 * adapter shows a single message row when the query returns nothing. Otherwise each row carries a
 * Bundle of ids that both the row click (open place details) and the delete button (confirm, then
 * delete by tripPlanId) read.
 */
package com.rentera.letstrip.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.RecyclerViewHolder;
import com.rentera.letstrip.fragment.SortingFragment;
import com.rentera.letstrip.helper.ImageLoader;
import com.rentera.letstrip.helper.PhotoManager;
import com.s16.data.CursorRecyclerViewAdapter;
import com.s16.drawing.RatingStarsDrawable;

/**
 * Implements NotifyDataSetChangedListener so that every source of change goes through one method
 * that re-queries the list.
 */
public class UserTripPlanActivity extends AppCompatActivity implements NotifyDataSetChangedListener {

    protected static final String TAG = UserTripPlanActivity.class.getSimpleName();

    /**
     * Returns the activity itself, which every query, dialog, intent and image load in this class
     * uses as its Context.
     */
    protected Context getContext() {
        return this;
    }

    /**
     * Created once in onCreate with the first cursor; later cursors replace it through
     * changeCursor.
     */
    private ListAdapter mListAdapter;
    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private ContentChangeObserver mContentChangeObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_trip_plan);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden and the up arrow is shown; onOptionsItemSelected turns the up arrow
        // (android.R.id.home) into onBackPressed.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The first query runs right here on the main thread, using the intent id and the saved
        // sort mode.
        mListAdapter = new ListAdapter(getContext(), getData());
        recyclerView.setAdapter(mListAdapter);

        mContentChangeObserver = new ContentChangeObserver();
        Uri uri = DataContents.TABLE_TRIPPLAN.getUri();
        // Registered with notifyForDescendants set to true, so a change to any URI below the trip
        // plan table URI also reaches onChange.
        getContext().getContentResolver()
                .registerContentObserver(uri, true, mContentChangeObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tripplan_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true because each matched item is handled here; only unmatched items fall back
        // to the superclass result.
        boolean handled = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_settings) {
            performShowSettings();
        } else if (id == R.id.action_sort) {
            performSort();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The observer is unregistered before super.onDestroy and then nulled, so a second call skips
     * the unregister. The list's cursor is closed.
     */
    @Override
    public void onDestroy() {
        if (mContentChangeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentChangeObserver);
            mContentChangeObserver = null;
        }
        mListAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Runs getData again, so the current language and sort mode apply, and hands the new cursor to
     * the adapter; the null check covers a call that arrives before onCreate has built the
     * adapter.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mListAdapter != null) {
            mListAdapter.changeCursor(getData());
        }
    }

    private class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver() {
            // Handler() binds to the looper of the constructing thread, here the main thread from
            // onCreate, so onChange can touch the adapter directly.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "onContentChanged");
            // selfChange is ignored; every notification causes a full re-query.
            notifyDataSetChanged();
        }
    }

    protected long getArgsId() {
        // Yields 0 when there is no intent or it has no "id" extra, and that 0 is then passed to
        // the query as the trip id.
        return getIntent() != null ? getIntent().getLongExtra("id", 0) : 0;
    }

    protected Cursor getData() {
        Uri uri = DataContents.getAnyUri("UserTripPlan");
        String language = Common.getCurrentLanguage(getContext());
        // The language codes "my-mm" and "my-zg" both become "my" before they are used as a query
        // argument.
        if ("my-mm".equals(language) || "my-zg".equals(language)) language = "my";
        int sortMode = Common.getTripPlanSortMode(getContext());
        String sortOrder;
        // Maps the stored mode to an ORDER BY clause, for example the name mode gives title
        // ascending; any mode other than name or rate falls to the coordinate order.
        switch (sortMode) {
            case Constants.SORT_MODE_TRIPPLAN_NAME:
                sortOrder = "`title` ASC";
                break;
            case Constants.SORT_MODE_TRIPPLAN_RATE:
                sortOrder = "`rate` DESC";
                break;
            default:
                // Latitude ASC, Longitude ASC
                sortOrder = "`latitude` ASC, `longitude` ASC";
                break;
        }
        // The selection is null, yet two arguments are passed in a fixed order (language first,
        // then trip id) for the provider behind the "UserTripPlan" URI to use.
        return getContext().getContentResolver()
                .query(uri, null, null, new String[] {language, String.valueOf(getArgsId())},
                        sortOrder);
    }

    private class ListAdapter extends CursorRecyclerViewAdapter<RecyclerViewHolder> {

        public ListAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent,
                int viewType) {
            View view;
            // View type 1 is the empty-list message row, built from list_item_simple; type 0 is a
            // real trip plan row.
            if (viewType == 1) {
                view = inflater.inflate(R.layout.list_item_simple, parent, false);
            } else {
                view = inflater.inflate(R.layout.list_item_tripplan, parent, false);
            }
            return new RecyclerViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Never returns 0: an empty cursor reports one item so the message row appears, for
            // example 0 rows gives 1 and 3 rows gives 3. For that reason the other overrides test
            // super.getItemCount() to detect the empty case.
            int itemCount = super.getItemCount();
            if (itemCount == 0) {
                itemCount = 1;
            }
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            return (super.getItemCount() == 0 ? 1 : 0);
        }

        @SuppressWarnings("all")
        @Override
        public void onBindViewHolder(RecyclerViewHolder viewHolder, int position) {
            if (super.getItemCount() == 0) {
                // Passing a null cursor tells the three-argument bind to fill in the message row
                // instead of data.
                onBindViewHolder(getContext(), viewHolder, null);
            } else {
                super.onBindViewHolder(viewHolder, position);
            }
        }

        @Override
        public void onBindViewHolder(Context context, RecyclerViewHolder viewHolder, Cursor cursor) {
            if (cursor == null) {
                // In the empty case the item view is the root of list_item_simple, which this cast
                // treats as a TextView.
                TextView textItemMessage = (TextView) viewHolder.getItemView();
                textItemMessage.setGravity(Gravity.TOP);
                textItemMessage.setText(R.string.message_no_trip_plan);
            } else {
                ViewGroup view = (ViewGroup) viewHolder.getItemView();

                // Each column is read only when the cursor has it, so missing columns leave -1 or
                // an empty string.
                long itemId = -1;
                int colIdx = cursor.getColumnIndex("_id");
                if (colIdx > -1) {
                    itemId = cursor.getLong(colIdx);
                }

                String categoryType = "";
                colIdx = cursor.getColumnIndex("type");
                if (colIdx > -1) {
                    categoryType = cursor.getString(colIdx);
                }

                long id = -1;
                colIdx = cursor.getColumnIndex("refrenceid");
                if (colIdx > -1) {
                    id = cursor.getLong(colIdx);
                }

                // id holds the referenced place id ("refrenceid") and tripPlanId holds this row's
                // _id. The same Bundle is set on the row and on its delete button, so the click
                // opens details for the place while delete removes the plan entry.
                Bundle tags = new Bundle();
                tags.putLong("id", id);
                tags.putString("categoryType", categoryType);
                colIdx = cursor.getColumnIndex("category");
                if (colIdx > -1) {
                    tags.putString("category", mCursor.getString(colIdx));
                }
                colIdx = cursor.getColumnIndex("categoryid");
                if (colIdx > -1) {
                    tags.putLong("categoryId", mCursor.getLong(colIdx));
                }
                tags.putLong("tripPlanId", itemId);
                view.setTag(tags);
                view.setClickable(true);
                view.setOnClickListener(mListItemClickListener);

                TextView textItemTitle = (TextView) view.findViewById(R.id.textItemTitle);
                colIdx = cursor.getColumnIndex("title");
                if (colIdx > -1) {
                    textItemTitle.setText(Common.getTranslatedText(getContext(), cursor.getString(colIdx)));
                }

                TextView textItemSubTitle = (TextView) view.findViewById(R.id.textItemSubTitle);
                textItemSubTitle.setText(capWord(categoryType));

                TextView textImageBottom = (TextView) view.findViewById(R.id.textItemDistance);
                // A new drawable starting at 0 is built on every bind, so a recycled row never
                // keeps the stars of its previous item.
                RatingStarsDrawable starsDrawable = new RatingStarsDrawable(getContext());
                int hotColor = ContextCompat.getColor(getContext(), R.color.star_small_color_hot);
                starsDrawable.setHotColor(hotColor);
                starsDrawable.setValue(0);
                textImageBottom
                        .setCompoundDrawablesWithIntrinsicBounds(starsDrawable, null, null, null);

                colIdx = cursor.getColumnIndex("rate");
                if (colIdx > -1) {
                    int rate = cursor.getInt(colIdx);
                    colIdx = cursor.getColumnIndex("numusers");
                    int numusers = cursor.getInt(colIdx);
                    if (rate > 0 && numusers > 0) {
                        // The stored rate is divided by the user count and rounded, for example 14
                        // / 3 = 4.67 gives 5 stars; if either value is 0 or less, the value stays
                        // 0.
                        int rateVal = Math.round((float) rate / numusers);
                        starsDrawable.setValue(rateVal);
                    }
                }

                colIdx = cursor.getColumnIndex("latitude");
                if (colIdx > -1) {
                    double latitude = cursor.getDouble(colIdx);
                    double longitude = 0;
                    colIdx = cursor.getColumnIndex("longitude");
                    if (colIdx > -1) {
                        longitude = cursor.getDouble(colIdx);
                    }
                    // A coordinate pair of -1, -1 leaves the text blank; a missing longitude
                    // column counts as longitude 0 and still gets a distance.
                    if (latitude == -1 && longitude == -1) {
                        textImageBottom.setText(R.string.empty_string);
                    } else {
                        textImageBottom.setText(
                                Common.latLonToDistance(getContext(), latitude, longitude));
                    }
                }

                ImageView imageItem = (ImageView) view.findViewById(R.id.imageItem);
                imageItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The photo is looked up from the referenced id and category type at the "small"
                // size, and default_img_small is shown until the load completes.
                Uri imageUri = PhotoManager.getInstance(getContext())
                        .getPhotoUri(id, categoryType, null, "small");
                ImageLoader.with(getContext()).load(imageUri).placeholder(R.drawable.default_img_small).into(imageItem);

                ImageButton actionDelete = (ImageButton) view.findViewById(R.id.actionItemDelete);
                actionDelete.setTag(tags);
                actionDelete.setOnClickListener(mDeleteClickListener);
            }
        }
    }

    /**
     * Lowercases and trims the word, then uppercases its first character, for example " HOTEL "
     * becomes "Hotel" and "a" becomes "A"; null or empty input is returned as it is.
     */
    private static CharSequence capWord(CharSequence word) {
        if (!TextUtils.isEmpty(word)) {
            String trimmedWord = word.toString().toLowerCase().trim();
            if (trimmedWord.length() > 1) {
                word = String.format("%s%s",
                        String.valueOf(trimmedWord.charAt(0)).toUpperCase(),
                        trimmedWord.subSequence(1, trimmedWord.length()));
            } else {
                word = trimmedWord.toUpperCase();
            }
        }
        return word;
    }

    /**
     * One listener is shared by all rows and reads the row's Bundle tag; a view without a tag
     * passes null, which performItemClick ignores.
     */
    private View.OnClickListener mListItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle data = null;
            if (v.getTag() != null) {
                data = (Bundle) v.getTag();
            }
            performItemClick(data);
        }
    };

    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle data = null;
            if (v.getTag() != null) {
                data = (Bundle) v.getTag();
            }
            performDelete(data);
        }
    };

    private void performShowSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the sort chooser with the caption array and the current mode; accepting saves the new
     * mode, closes the dialog and re-queries right away instead of waiting for a content
     * notification.
     */
    private void performSort() {
        int sortMode = Common.getTripPlanSortMode(getContext());
        SortingFragment fragment = new SortingFragment();
        Bundle args = new Bundle();
        args.putInt("resid", R.array.caption_sorting_tripplan);
        args.putInt("mode", sortMode);
        fragment.setArguments(args);
        fragment.setOnAcceptListener(new SortingFragment.OnAcceptListener() {
            @Override
            public void onAccept(Dialog dialog, int mode) {
                Common.saveTripPlanSortMode(getContext(), mode);
                dialog.dismiss();
                notifyDataSetChanged();
            }
        });
        fragment.show(getSupportFragmentManager(), "SortingFragment");
    }

    private void performItemClick(Bundle data) {
        if (data != null) {
            Intent intent = new Intent(getContext(), PlaceDetailsActivity.class);
            // The whole tag Bundle becomes the intent extras, so PlaceDetailsActivity receives id,
            // categoryType, category, categoryId and tripPlanId.
            intent.putExtras(data);
            getContext().startActivity(intent);
        }
    }

    /**
     * Asks for confirmation before deleting; nothing happens if the row had no tag Bundle.
     */
    private void performDelete(Bundle data) {
        if (data != null) {
            final long tripPlanId = data.getLong("tripPlanId");
            Log.i(TAG, "tripPlanId = " + tripPlanId);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.action_delete);
            builder.setMessage(R.string.message_delete_confirm_trip_plan);
            builder.setNegativeButton(R.string.action_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog and leaves the data untouched.
                            dialog.cancel();
                        }
                    });
            builder.setPositiveButton(R.string.action_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = DataContents.TABLE_TRIPPLAN_ITEM.getUri();
                            // Deletes from the trip plan item table the row whose _id equals
                            // tripPlanId, with the id bound as a string argument to "IS ?".
                            int result = getContext().getContentResolver()
                                    .delete(uri, "`_id` IS ?", new String[] {String.valueOf(tripPlanId)});
                            // The message and the refresh happen only when at least one row was
                            // deleted, but the dialog is dismissed in both cases.
                            if (result > 0) {
                                Common.showMessage(getContext(), R.string.message_tripplan_removed);
                                notifyDataSetChanged();
                            }
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }
}
