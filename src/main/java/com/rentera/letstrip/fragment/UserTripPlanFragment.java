/*
 * Lists the logged-in user's trip plans from a content-provider cursor, opens a plan when its row
 * is tapped, and deletes it after confirmation from its delete button. onCreateView queries the
 * rows, attaches the adapter and registers a content observer. A later change to the trip plan
 * table, or a call to notifyDataSetChanged, queries again and swaps the adapter's cursor. The bind
 * step puts an IdNameValuePair tag on each row and delete button, and both click listeners copy
 * that tag into mSelectedItem before performItemClick or performDelete reads it.
 */
package com.rentera.letstrip.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.rentera.letstrip.activity.UserTripPlanActivity;
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.RecyclerViewHolder;
import com.s16.app.IdNameValuePair;
import com.s16.data.CursorRecyclerViewAdapter;

import java.util.Date;

public class UserTripPlanFragment extends Fragment implements NotifyDataSetChangedListener {

    protected static final String TAG = UserTripPlanFragment.class.getSimpleName();

    /**
     * Holds the current cursor. It is created in onCreateView, so notifyDataSetChanged does
     * nothing before the view exists.
     */
    private ListAdapter mListAdapter;
    private ContentChangeObserver mContentChangeObserver;
    /**
     * Last row tapped, shared by both click paths. If a clicked view has no tag, the previous
     * selection stays and is acted on again.
     */
    private IdNameValuePair mSelectedItem;
    private View.OnClickListener mListItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null)
                mSelectedItem = (IdNameValuePair) v.getTag();

            performItemClick();
        }
    };
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override @SuppressLint("RtlHardcoded")
        public void onClick(View v) {
            if (v.getTag() != null)
                mSelectedItem = (IdNameValuePair) v.getTag();

            performDelete();
        }
    };

    public UserTripPlanFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_list, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mListAdapter = new ListAdapter(getContext(), getData()));

        mContentChangeObserver = new ContentChangeObserver();
        Uri uri = DataContents.TABLE_TRIPPLAN.getUri();
        // The second argument (true) makes changes to URIs below the table URI also trigger a
        // reload. The observer is registered here and released in onDestroyView.
        getContext().getContentResolver().registerContentObserver(uri, true, mContentChangeObserver);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (mContentChangeObserver != null) {
            // The observer is unregistered before the view is torn down and then nulled, so a
            // second onDestroyView skips this block.
            getContext().getContentResolver().unregisterContentObserver(mContentChangeObserver);
            mContentChangeObserver = null;
        }
        // The adapter's cursor is closed with the view; onCreateView queries a new one.
        mListAdapter.changeCursor(null);

        super.onDestroyView();
    }

    @Override
    public void notifyDataSetChanged() {
        if (mListAdapter != null)
            mListAdapter.changeCursor(getData());
    }

    /**
     * Filters on the id of the current login and sorts by updated_date with the newest first. The
     * same query serves the first load and every reload through notifyDataSetChanged.
     */
    protected Cursor getData() {
        long userid = Common.getCurrentLogin(getContext()).getLong("id");

        Uri uri = DataContents.TABLE_TRIPPLAN.getUri();
        return getContext().getContentResolver().query(uri,
                null,
                "`userid` IS ?",
                new String[] { String.valueOf(userid) },
                "`updated_date` DESC");
    }

    /**
     * Passes the selected plan's id as the "id" extra to UserTripPlanActivity.
     */
    private void performItemClick() {
        if (mSelectedItem != null) {
            Intent intent = new Intent(getContext(), UserTripPlanActivity.class);
            intent.putExtra("id", mSelectedItem.getId());
            getContext().startActivity(intent);
        }
    }

    /**
     * The ids are read when the button is clicked, so the confirm callback deletes the plan that
     * was selected at that moment even if mSelectedItem changes while the dialog is open.
     */
    private void performDelete() {
        if (mSelectedItem != null) {
            final long tripPlanId = mSelectedItem.getId();
            final long userid = Common.getCurrentLogin(getContext()).getLong("id");

            Common.showRemoveConfirmMessage(getContext(),
                    R.string.title_delete_trip_plan,
                    R.string.message_delete_confirm_trip_plan,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the plan's items before the plan row, matching them on
                            // tripplanid alone.
                            Uri uri = DataContents.TABLE_TRIPPLAN_ITEM.getUri();
                            getContext().getContentResolver().delete(uri,
                                    "`tripplanid` IS ?",
                                    new String[] { String.valueOf(tripPlanId) });

                            // The plan row is matched on both its id and the current userid, so a
                            // plan owned by another user is not removed and the result is 0.
                            uri = DataContents.TABLE_TRIPPLAN.getUri();
                            int result = getContext().getContentResolver().delete(uri,
                                    "`_id` IS ? AND `userid` IS ?",
                                    new String[]{String.valueOf(tripPlanId),
                                            String.valueOf(userid)});
                            // The message and the reload happen only when at least one plan row
                            // was deleted. The dialog is dismissed either way.
                            if (result > 0) {
                                Common.showMessage(getContext(),
                                        R.string.message_tripplan_removed);

                                notifyDataSetChanged();
                            }

                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Receives table change callbacks and reloads the list.
     */
    private class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver() {
            // The no-argument Handler binds to the looper of the thread that builds it. That is
            // the thread running onCreateView, so onChange runs there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "onContentChanged");
            notifyDataSetChanged();
        }
    }

    /**
     * Adds a single placeholder row when the cursor is empty, so the list never shows as blank.
     */
    private class ListAdapter extends CursorRecyclerViewAdapter<RecyclerViewHolder> {

        public ListAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent,
                int viewType) {
            View view;
            // View type 1 is the empty placeholder and uses the simple item layout. Every real
            // plan uses the trip plan title layout.
            if (viewType == 1)
                view = inflater.inflate(R.layout.list_item_simple, parent, false);
            else
                view = inflater.inflate(R.layout.list_item_tripplan_title, parent, false);

            return new RecyclerViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // An empty list still shows one row holding the empty message
            int itemCount = super.getItemCount();
            if (itemCount == 0)
                itemCount = 1;

            return itemCount;
        }

        /**
         * The type depends only on whether the cursor is empty, not on the position. For example,
         * with 0 rows, position 0 gets type 1; with 3 rows, positions 0 to 2 all get type 0.
         */
        @Override
        public int getItemViewType(int position) {
            return (super.getItemCount() == 0) ?
                    1
                    : 0;
        }

        /**
         * When the cursor is empty, the base adapter is bypassed and the cursor-based bind is
         * called with a null cursor, which selects the placeholder branch.
         */
        @Override
        public void onBindViewHolder(RecyclerViewHolder viewHolder, int position) {
            if (super.getItemCount() == 0) {
                onBindViewHolder(getContext(), viewHolder, null);
            } else {
                super.onBindViewHolder(viewHolder, position);
            }
        }

        /**
         * Handles two cases: a null cursor fills the placeholder TextView, and a non-null cursor
         * fills a plan row from its columns, skipping any column that is missing.
         */
        @Override
        public void onBindViewHolder(Context context, RecyclerViewHolder viewHolder, Cursor cursor) {
            if (cursor == null) {
                TextView textItemMessage = (TextView) viewHolder.getItemView();
                textItemMessage.setGravity(Gravity.TOP);
                textItemMessage.setText(R.string.empty_string);
            } else {
                ViewGroup view = (ViewGroup) viewHolder.getItemView();
                // -1 stays as the id when the cursor has no _id column.
                long itemId = -1;
                int colIdx = cursor.getColumnIndex("_id");
                if (colIdx > -1) {
                    itemId = cursor.getLong(colIdx);
                }

                // The same tag object goes on the row and on its delete button, so both listeners
                // select the same plan.
                IdNameValuePair tags = new IdNameValuePair(itemId);
                view.setTag(tags);
                view.setClickable(true);
                view.setOnClickListener(mListItemClickListener);

                TextView textItemTitle = (TextView) view.findViewById(R.id.textItemTitle);
                colIdx = cursor.getColumnIndex("title");
                if (colIdx > -1) {
                    textItemTitle.setText(cursor.getString(colIdx));
                }

                TextView textItemSubTitle = (TextView) view.findViewById(R.id.textItemSubTitle);
                colIdx = cursor.getColumnIndex("updated_date");
                if (colIdx > -1) {
                    long updatedDate = cursor.getLong(colIdx);
                    Date date = new Date(updatedDate);
                    textItemSubTitle.setText(Constants.DATE_FORMAT_LONG.format(date));
                }

                // The delete button gets its own listener, which routes to performDelete instead
                // of opening the plan.
                ImageButton actionDelete = (ImageButton) view.findViewById(R.id.actionItemDelete);
                actionDelete.setTag(tags);
                actionDelete.setOnClickListener(mDeleteClickListener);

                ViewGroup frameItemBottom = (ViewGroup) view.findViewById(R.id.frameItemBottom);
                colIdx = cursor.getColumnIndex("color");
                if (colIdx > -1) {
                    int color = cursor.getInt(colIdx);
                    // ORing with 0xFF000000 forces full alpha. For example, a stored 0x3366CC
                    // becomes 0xFF3366CC, so a value saved without an alpha byte still shows as
                    // opaque.
                    frameItemBottom.setBackgroundColor(color | 0xFF000000);
                }
            }
        }
    }
}
