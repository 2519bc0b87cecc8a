/*
 * Shows the logged-in user's check-ins as a RecyclerView list backed by a content-provider cursor,
 * newest first. onCreateView builds the adapter from getData and registers a ContentObserver on
 * the check-in table. Each change, and each removal, calls notifyDataSetChanged, which swaps a
 * fresh getData cursor into the adapter. A row's more button stores that row in mSelectedItem and
 * opens a popup whose delete item reaches performRemove through onOptionsItemSelected. Binding a
 * row runs a second query for that check-in's images and adds one image frame per non-empty URL.
 */
package com.rentera.letstrip.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.RecyclerViewHolder;
import com.s16.app.IdNameValuePair;
import com.s16.data.CursorRecyclerViewAdapter;
import com.s16.widget.PopupMenuCompat;

/**
 * Implements NotifyDataSetChangedListener, so the list can be requeried through that interface as
 * well as by its own observer.
 */
public class UserCheckInFragment extends Fragment implements NotifyDataSetChangedListener {
    protected static final String TAG = UserCheckInFragment.class.getSimpleName();

    private ContentChangeObserver mContentChangeObserver;
    private ListAdapter mListAdapter;

    /**
     * Row last picked through a more button, set before its popup shows and read by performRemove.
     * A tap on a button with no tag keeps the earlier value.
     */
    private IdNameValuePair mSelectedItem;

    /**
     * One listener is shared by every bound row's more button; the row it acts on comes from the
     * tag set in onBindViewHolder.
     */
    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        @SuppressLint("RtlHardcoded")
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                mSelectedItem = (IdNameValuePair)v.getTag();
            }
            // The popup is anchored to the tapped button at its top right; the literal RIGHT
            // rather than END is why the RtlHardcoded lint warning is suppressed.
            PopupMenuCompat menu = new PopupMenuCompat(getContext(), v, Gravity.RIGHT | Gravity.TOP);
            menu.inflate(R.menu.list_popup_checkin);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Popup clicks go through the fragment's own onOptionsItemSelected, so the
                    // popup and an options menu share one handler.
                    return onOptionsItemSelected(item);
                }
            });
            menu.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter gets its first cursor here; later cursors replace it through changeCursor in
        // notifyDataSetChanged.
        mListAdapter = new ListAdapter(getContext(), getData());
        recyclerView.setAdapter(mListAdapter);

        mContentChangeObserver = new ContentChangeObserver();
        Uri uri = DataContents.TABLE_CHECKIN.getUri();
        // notifyForDescendants is true, so changes to child URIs of the check-in table also
        // trigger a reload. The observer is unregistered in onDestroyView.
        getContext().getContentResolver().registerContentObserver(uri, true, mContentChangeObserver);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the delete item is consumed with true; every other item falls through to the base
        // class.
        if(item.getItemId() == R.id.action_delete) {
            performRemove();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        // Clearing the field keeps a second onDestroyView from unregistering the observer twice.
        // The adapter's cursor is closed with the view; onCreateView queries a new one.
        if(mContentChangeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mContentChangeObserver);
            mContentChangeObserver = null;
        }
        mListAdapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void notifyDataSetChanged() {
        // The adapter exists only after onCreateView, so a call that comes earlier does nothing.
        if(mListAdapter != null) {
            mListAdapter.changeCursor(getData());
        }
    }

    /**
     * Queries the UserCheckin URI with the folded language and the current login's user id as
     * selection arguments, sorted by updated_date descending so the newest check-in comes first.
     */
    protected Cursor getData() {
        Bundle user = Common.getCurrentLogin(getContext());
        long userid = user.getLong("id");
        Uri uri = DataContents.getAnyUri("UserCheckin");
        String language = Common.getCurrentLanguage(getContext());
        // Both "my-mm" and "my-zg" are sent as "my"; any other code passes through unchanged.
        if ("my-mm".equals(language) || "my-zg".equals(language)) language = "my";
        return getContext().getContentResolver().query(uri, null,
            "`userid` IS ?", new String[]{language, String.valueOf(userid)},
            "`updated_date` DESC");
    }

    /**
     * Deletes the selected check-in by _id, and only when that removed at least one row also
     * deletes its check-in items and its check-in images and shows a confirmation. The list is
     * requeried either way.
     */
    private void performRemove() {
        if(mSelectedItem != null) {
            Log.i(TAG, "Check In, performRemove(), ID=" + mSelectedItem.getId());
            Uri uri = DataContents.TABLE_CHECKIN.getUri();
            int result = getContext().getContentResolver().delete(uri,
                "`_id` IS ?", new String[]{String.valueOf(mSelectedItem.getId())});
            if(result > 0) {
                uri = DataContents.TABLE_CHECKIN_ITEM.getUri();
                getContext().getContentResolver().delete(uri,
                    "`checkinid` IS ?", new String[]{String.valueOf(mSelectedItem.getId())});

                // Images are matched by reference id and the type 'checkin', so images of other
                // types that share the same reference id are kept.
                uri = DataContents.TABLE_USER_IMAGES.getUri();
                getContext().getContentResolver().delete(uri,
                    "`refrenceid` IS ? AND `type` IS 'checkin'",
                    new String[]{String.valueOf(mSelectedItem.getId())});

                Common.showMessage(getContext(), R.string.message_checkin_removed);
            }
            // Reloads the list directly after the deletes instead of waiting for an observer
            // callback.
            notifyDataSetChanged();
        }
    }

    /**
     * Inflates list_item_checkin for each row and fills it from the cursor row the base adapter
     * has positioned.
     */
    private class ListAdapter extends CursorRecyclerViewAdapter<RecyclerViewHolder> {
        public ListAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_checkin, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(Context context, RecyclerViewHolder viewHolder, Cursor cursor) {
            if(cursor != null) {
                ViewGroup view = (ViewGroup) viewHolder.getItemView();
                // -1 stays in place when the _id or refrenceid column is absent from the cursor.
                long id = -1, refrenceId = -1;
                String categoryType = null;
                // The user id narrows the image query further down to this user's images.
                Bundle user = Common.getCurrentLogin(getContext());
                long userId = user.getLong("id");

                int colIdx = cursor.getColumnIndex("_id");
                if(colIdx > -1) {
                    id = cursor.getLong(colIdx);
                }

                colIdx = cursor.getColumnIndex("refrenceid");
                if(colIdx > -1) {
                    refrenceId = cursor.getLong(colIdx);
                }
                colIdx = cursor.getColumnIndex("type");
                if(colIdx > -1) {
                    categoryType = cursor.getString(colIdx);
                }

                // The tag packs the check-in id, its type as name and the reference id as text.
                // For example, hotel check-in 12 pointing at item 40 gives id 12, name "hotel",
                // value "40". performRemove reads only the id.
                IdNameValuePair tags = new IdNameValuePair(id);
                tags.setName(categoryType);
                tags.setValue(String.valueOf(refrenceId));

                view.setClickable(true);
                view.setTag(tags);

                ImageView imageIcon = (ImageView) view.findViewById(android.R.id.icon);
                // The icon is chosen by type; an unmatched type leaves whatever icon the layout or
                // the row last bound to this recycled view left behind.
                if("place".equals(categoryType)) {
                    imageIcon.setImageResource(R.drawable.ic_place);
                } else if("hotel".equals(categoryType)) {
                    imageIcon.setImageResource(R.drawable.ic_hotel);
                } else if("restaurant".equals(categoryType)) {
                    imageIcon.setImageResource(R.drawable.ic_restaurant);
                } else if("cruise".equals(categoryType)) {
                    imageIcon.setImageResource(R.drawable.ic_cruise);
                }

                ImageButton buttonMore = (ImageButton)view.findViewById(R.id.actionItemMore);
                buttonMore.setTag(tags);
                buttonMore.setOnClickListener(mMoreClickListener);

                TextView textItemTitle = (TextView) view.findViewById(R.id.textItemTitle);
                TextView textItemSubTitle = (TextView) view.findViewById(R.id.textItemSubTitle);

                // Falls back to text_unknown when the title column is absent or NULL.
                String title = getResources().getString(R.string.text_unknown);
                colIdx = cursor.getColumnIndex("title");
                if(colIdx > -1 && !cursor.isNull(colIdx)) {
                    title = Common.getTranslatedText(getContext(), cursor.getString(colIdx));
                }
                textItemTitle.setText(title);

                // Subtitle is the type, plus the status on a second line when it is non-empty. For
                // example, "place" and "Visited" give "place\nVisited".
                String subTitle = categoryType;
                colIdx = cursor.getColumnIndex("statustext");
                if(colIdx > -1) {
                    String statusText = cursor.getString(colIdx);
                    if (!TextUtils.isEmpty(statusText)) {
                        subTitle += "\n" + statusText;
                    }
                }
                textItemSubTitle.setText(subTitle);

                TextView textItemDistance = (TextView) view.findViewById(R.id.textItemDistance);
                colIdx = cursor.getColumnIndex("updated_date");
                if(colIdx > -1) {
                    // updated_date is read as a long and turned into a relative age label by
                    // calculateDayAgo.
                    textItemDistance.setText(Common.calculateDayAgo(cursor.getLong(colIdx)));
                }

                ViewGroup frameItemImages = (ViewGroup) view.findViewById(R.id.frameItemImages);
                Uri uri = DataContents.TABLE_USER_IMAGES.getUri();
                // A separate query runs on every bind, fetching this user's images for the
                // check-in's _id.
                Cursor cursorImages = getContext().getContentResolver().query(uri, null,
                    "`userid` IS ? AND `refrenceid` IS ? AND `type` IS 'checkin'",
                    new String[]{String.valueOf(userId), String.valueOf(id)}, null);
                if(cursorImages != null) {
                    // The frame is shown only when at least one image row exists and is hidden
                    // otherwise, so a recycled row does not keep showing another check-in's
                    // images.
                    if(cursorImages.moveToFirst() && cursorImages.getCount() > 0) {
                        // Images go into the frame's first child, which bindItemImages empties
                        // before adding.
                        ViewGroup itemImages = (ViewGroup)frameItemImages.getChildAt(0);
                        bindItemImages(itemImages, cursorImages);
                        frameItemImages.setVisibility(View.VISIBLE);
                    } else {
                        frameItemImages.setVisibility(View.GONE);
                    }
                    cursorImages.close();
                } else {
                    frameItemImages.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Replaces parent's images with one image frame for each row with a non-empty imageurl.
         * Rows whose imageurl is empty or whose column is missing add nothing.
         */
        private void bindItemImages(ViewGroup parent, Cursor cursor) {
            // Clearing first removes the images added when this recycled row was last bound.
            parent.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            String imageUrl;
            for(int i = 0; i < cursor.getCount(); i++) {
                // Rows are reached by absolute position, so the caller's earlier moveToFirst has
                // no effect on the order.
                if(cursor.moveToPosition(i)) {
                    int colIdx = cursor.getColumnIndex("imageurl");
                    if(colIdx > -1) {
                        imageUrl = cursor.getString(colIdx);
                        Log.i(TAG, imageUrl);
                        if(!TextUtils.isEmpty(imageUrl)) {
                            ViewGroup frameImage = (ViewGroup)inflater.inflate(R.layout.layout_checkin_item_image, parent, false);

                            ImageView imageView = (ImageView)frameImage.findViewById(R.id.imageItem);
                            Uri imageUri = Uri.parse(imageUrl);
                            imageView.setImageURI(imageUri);
                            parent.addView(frameImage);
                        }
                    }
                }
            }
        }
    }

    /**
     * new Handler() binds to the looper of the thread that builds the observer, which is the main
     * thread in onCreateView. So onChange runs there and can change the adapter's cursor directly.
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
