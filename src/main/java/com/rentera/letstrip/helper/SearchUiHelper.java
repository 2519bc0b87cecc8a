/*
 * Attaches a text watcher, an editor-action listener and a click listener in the constructor and
 * forwards their events to one OnSearchListener. The listener may be set or replaced later, and
 * events that arrive before it is set are dropped. The clear button's visibility is recomputed
 * from the field's length and mIsSearching whenever either changes.
 */
package com.rentera.letstrip.helper;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Wires a search field and its clear button: reports text changes, IME search and clearing.
 * The clear button shows only while there is text and no search is running.
 */
public class SearchUiHelper {

    private final EditText mSearchView;
    private final View mClearButton;
    private OnSearchListener mListener;
    /**
     * Set through setIsSearching; while true, the clear button stays hidden whatever the text.
     */
    private boolean mIsSearching;

    public SearchUiHelper(EditText searchView, View clearButton) {
        mSearchView = searchView;
        mClearButton = clearButton;

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility is updated before the listener hears of the change.
                updateClearButton();
                if (mListener != null) {
                    // Blank text is reported as null, which clears the results.
                    mListener.onSearchTextChanged(TextUtils.getTrimmedLength(s) == 0 ? null : s.toString());
                }
            }
        });

        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mListener != null) {
                        // The raw text is passed on, untrimmed and possibly empty, unlike the
                        // text-change callback.
                        mListener.onSearchSubmit(v.getText());
                    }
                    // Returning true consumes the search action; any other action is left to the
                    // default handling.
                    return true;
                }
                return false;
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") fires afterTextChanged as well, so the listener gets
                // onSearchTextChanged(null) before onClearSearch.
                mSearchView.setText("");
                if (mListener != null) {
                    mListener.onClearSearch();
                }
            }
        });
        // Sets the initial visibility for whatever text the field already holds.
        updateClearButton();
    }

    public void setOnSearchListener(OnSearchListener listener) {
        mListener = listener;
    }

    public void setIsSearching(boolean searching) {
        mIsSearching = searching;
        updateClearButton();
    }

    private void updateClearButton() {
        // Example: the text "ab" with no search running shows the button, while the same text
        // during a search, or empty text, hides it.
        boolean show = !mIsSearching && mSearchView.length() > 0;
        mClearButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public interface OnSearchListener {
        void onSearchTextChanged(CharSequence searchText);

        void onSearchSubmit(CharSequence searchText);

        void onClearSearch();
    }
}
