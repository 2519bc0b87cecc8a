/*
 * Shows an alert dialog listing every row of the city table. Each row is marked with a check or
 * download icon depending on whether that city is downloaded. Tapping a row builds a Bundle with
 * the row id, its title and a freshly checked downloaded flag, then passes it to the listener,
 * which becomes responsible for closing the dialog. Without a listener the dialog is dismissed.
 * The adapter and its cursor are created in onCreateDialog and closed in onDetach.
 */
package com.rentera.letstrip.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.DataUtils;
import com.s16.data.CursorAdapter;

public class CitiesSelectorFragment extends DialogFragment {
	protected static final String TAG = CitiesSelectorFragment.class.getSimpleName();

    public interface OnCitySelectListener {
        void onCitySelected(Dialog dlg, Bundle cityInfo);
    }

	private ListAdapter mListAdapter;
    private OnCitySelectListener mListener;
    private DialogInterface.OnClickListener mItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int position) {
            // The tapped position indexes the same adapter that the dialog list shows, so the id
            // and the title read in performAccept come from the same row.
            long id = mListAdapter.getItemId(position);
            performAccept(id, position);
        }
    };


    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.caption_city_list);
		mListAdapter = new ListAdapter(getContext(), getData());
		builder.setAdapter(mListAdapter, mItemClickListener);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's default creates no view, so the AlertDialog from onCreateDialog supplies all
        // of the content.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * A host context that implements the listener replaces one set earlier through
     * setOnCitySelectListener, because attaching happens after show is called. Otherwise a parent
     * fragment that implements it is taken, so a dialog recreated after a rotation still reports.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCitySelectListener) {
            mListener = (OnCitySelectListener) context;
        } else if (getParentFragment() instanceof OnCitySelectListener) {
            mListener = (OnCitySelectListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        if (mListener != null) {
            mListener = null;
        }
        // A new adapter is created by each onCreateDialog call, so closing it here releases the
        // cursor of the most recent one.
        if (mListAdapter != null)
            mListAdapter.close();
        super.onDetach();
    }

    /**
     * Returns all rows and columns of the city table in the provider's default order.
     */
    protected Cursor getData()
	{
		return getContext().getContentResolver().query(DataContents.TABLE_CITY.getUri(), null, null, null, null);
	}

    public void setOnCitySelectListener(OnCitySelectListener listener) {
        mListener = listener;
    }

    private void performAccept(long id, int position) {
        final Bundle values = new Bundle();
        values.putLong("id", id);
        values.putString("text", mListAdapter.getItemText(position));
        // The downloaded state is checked again at tap time rather than taken from the icon shown
        // in the row.
        values.putBoolean("downloaded", DataUtils.isCityDownloaded(getContext(), id));
        if (mListener != null) {
            mListener.onCitySelected(getDialog(), values);
        }
        else {
            getDialog().dismiss();
        }
    }

    private class ListAdapter extends CursorAdapter {
		public ListAdapter(Context context, Cursor c) {
			super(context, c, "_id", false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_item_simple, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView textItem = (TextView) view.findViewById(android.R.id.text1);
            int colIdx = cursor.getColumnIndex("title");
			if (colIdx > -1)
            {
                String title = cursor.getString(colIdx);
                textItem.setText(title);
                colIdx = cursor.getColumnIndex("_id");
                long id = cursor.getLong(colIdx);
                // The download check runs on every bind, so scrolling back to a row re-reads its
                // state. The icon goes in the right-hand drawable slot.
                boolean downloaded = DataUtils.isCityDownloaded(CitiesSelectorFragment.this.getContext(), id);
                if (downloaded)
                    textItem.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0);
                else
                    textItem.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_file_download, 0);
			}
		}

        /**
         * Returns "" when the cursor has no title column.
         */
        public String getItemText(int position) {
            Cursor cursor = (Cursor)getItem(position);
            int colIdx = cursor.getColumnIndex("title");
            return colIdx > -1 ? cursor.getString(colIdx) : "";
        }
	}	
}
