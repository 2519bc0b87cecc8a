/*
 * Shows a title-less dialog for choosing a location. Typing in the text field reveals a list of
 * search results, and tapping one returns its ContentValues to the listener. Text flows from the
 * TextWatcher to onQueryTextChanged, which shows or hides the list and runs the adapter's filter.
 * The filter provider calls getData with the text and the current language. Each bound row carries
 * its data as a tag, which a tap copies onto the text field so that performAccept can hand it on.
 * If the tag is not ContentValues, only the field's text is returned, as the title.
 */
package com.rentera.letstrip.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataContents;
import com.s16.data.CursorAdapter;

public class ChangeLocationFragment extends DialogFragment {
    public interface OnAcceptListener {
        void onAccept(Dialog dialog, ContentValues values);
    }

    private AutoCompleteTextView mTextLocation;
    private ListView mListView;
    private ListAdapter mListAdapter;
    private OnAcceptListener mOnAcceptListener;
    /**
     * Only onTextChanged acts, and it passes the whole current text rather than just the changed
     * span.
     */
    private final TextWatcher mTextSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            onQueryTextChanged(charSequence, count);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast assumes the row's root view is the TextView that bindView tags, since
            // bindView looks up text1 from that same view.
            if (view != null && mTextLocation != null) {
                TextView item = (TextView) view;
                // The tag is set first. setText then fires the text watcher, which filters the
                // list again using the chosen title.
                mTextLocation.setTag(item.getTag());
                mTextLocation.setText(item.getText());
                performAccept(view);
            }
        }
    };

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog_NoTitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_location, container);
        mTextLocation = (AutoCompleteTextView) rootView.findViewById(R.id.textLocation);
        mTextLocation.addTextChangedListener(mTextSearchTextWatcher);
        mListView = (ListView)rootView.findViewById(R.id.listLocation);
        // The adapter starts on an unfiltered query with an empty search. The list stays hidden
        // until text is typed.
        mListAdapter = new ListAdapter(getContext(), getData(null));
        mListAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                // A null constraint is queried as the empty string.
                return getData(charSequence == null ? "" : charSequence.toString());
            }
        });
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

        mListView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closes the adapter's current query cursor along with the view.
        if (mListAdapter != null)
            mListAdapter.close();
        super.onDestroyView();
    }

    public void setOnAcceptListener(OnAcceptListener listener) {
        mOnAcceptListener = listener;
    }

    /**
     * Queries the "Search" URI with no selection string and two selection arguments in a fixed
     * order: the search term, then the language. For example, a language of "my-zg" or "my-mm" is
     * sent as "my", while any other value passes through unchanged.
     */
    protected Cursor getData(String search) {
        final Uri uri = DataContents.getSearchUri("Search");
        final String[] columns = null;
        if (search == null)
            search = "";
        String language = Common.getCurrentLanguage(getContext());
        if ("my-mm".equals(language) || "my-zg".equals(language)) language = "my";
        return getContext().getContentResolver().query(uri, columns, null, new String[] { search, language }, null);
    }


    private void performAccept(View v) {
        ContentValues values = new ContentValues();
        if (mTextLocation != null) {
            // A tag copied from a tapped row takes priority over the typed text, and that same
            // ContentValues object is passed to the listener.
            if (mTextLocation.getTag() != null && mTextLocation.getTag() instanceof ContentValues)  {
                values = (ContentValues)mTextLocation.getTag();
            }
            else {
                final CharSequence text = mTextLocation.getText();
                if (text != null)
                    values.put("title", text.toString());
                else {
                    values.put("title", "");
                }
            }
        }
        // The listener is given the dialog to close. Without a listener it is dismissed here.
        if (mOnAcceptListener != null) {
            mOnAcceptListener.onAccept(getDialog(), values);
        }
        else {
            getDialog().dismiss();
        }
    }

    /**
     * Empty text only hides the list, so the adapter keeps its last results until non-empty text
     * filters it again.
     */
    protected void onQueryTextChanged(final CharSequence newText, final int count) {
        if (TextUtils.isEmpty(newText)) {
            mListView.setVisibility(View.GONE);
        }
        else {
            mListView.setVisibility(View.VISIBLE);
            ListAdapter listAdapter = (ListAdapter)mListView.getAdapter();
            if (listAdapter != null)
                listAdapter.getFilter().filter(newText);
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
            // A row whose cursor lacks a title column is left with whatever text and tag its view
            // already had.
            int colIdx = cursor.getColumnIndex("title");
            if (colIdx > -1) {
                String title = cursor.getString(colIdx);
                textItem.setText(Common.getTranslatedText(getContext(), title));

                colIdx = cursor.getColumnIndex("type");
                String categoryType = colIdx > -1 ? cursor.getString(colIdx) : null;

                Log.i("categoryType"," "+categoryType+" "+title);

                // Any other type, or none, leaves the compound drawables as they are.
                if ("place".equals(categoryType)) {
                    textItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_place, 0, 0, 0);
                } else if ("hotel".equals(categoryType)) {
                    textItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hotel, 0, 0, 0);
                } else if ("restaurant".equals(categoryType)) {
                    textItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_restaurant, 0, 0, 0);
                } else if ("cruise".equals(categoryType)) {
                    textItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cruise, 0, 0, 0);
                }
                // The tag copies title plus whichever of itemId (as _id), type, latitude and
                // longitude the cursor actually has. performAccept later returns this tag.
                ContentValues values = new ContentValues();
                // The untranslated title goes into the tag, while the row displays the translated
                // text.
                values.put("title", title);
                colIdx = cursor.getColumnIndex("itemId");
                if (colIdx > -1) {
                    // The cursor's itemId column is stored under the key "_id".
                    values.put("_id", cursor.getLong(colIdx));
                }
                colIdx = cursor.getColumnIndex("type");
                if (colIdx > -1) {
                    values.put("type", cursor.getString(colIdx));
                }
                colIdx = cursor.getColumnIndex("latitude");
                if (colIdx > -1) {
                    values.put("latitude", cursor.getDouble(colIdx));
                }
                colIdx = cursor.getColumnIndex("longitude");
                if (colIdx > -1) {
                    values.put("longitude", cursor.getDouble(colIdx));
                }
                textItem.setTag(values);
            }
        }
    }
}
