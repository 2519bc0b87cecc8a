/*
 * Shows a place search screen: an edit box drives queries against the app's search content
 * provider, and a recycler list shows either suggestion rows or search results. While the box is
 * empty, the adapter lists rows from the NearestPlacesManager.getNearest cursor under a title row.
 * Each text change first flips that mode through updateEmpty, then starts a background query whose
 * cursor replaces the adapter's search cursor, with a progress dialog shown around it. Tapping a
 * result row passes the Bundle stored in the row's tag to PlaceDetailsActivity, and the menu opens
 * the settings screen.
 */
package com.rentera.letstrip.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.RecyclerViewHolder;
import com.rentera.letstrip.helper.AdPromotionManager;
import com.rentera.letstrip.helper.NearestPlacesManager;
import com.rentera.letstrip.helper.SearchUiHelper;
import com.s16.data.CursorRecyclerViewAdapter;

public class SearchActivity extends AppCompatActivity
		implements SearchUiHelper.OnSearchListener {
	protected final static String TAG = SearchActivity.class.getSimpleName();
	private SearchUiHelper mSearchHelper;
	private ListAdapter mListAdapter;
	/**
	 * One listener is shared by every bound row; it reads the row's tag at click time, so
	 * rebinding a recycled row with a new tag changes where the click leads.
	 */
	private View.OnClickListener mListItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			performItemClick(v);
		}

	};
	/**
	 * Lock for showLoading, which is called from the AsyncTask's onPreExecute, onPostExecute and
	 * onCancelled, all of which run on the main thread.
	 */
	private final Object mLoadingLock = new Object();
	private ProgressDialog mProgressDialog;

	protected Context getContext() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		EditText textSearch = (EditText) findViewById(R.id.search_view);
		textSearch.setHint(R.string.hint_search_place);
		textSearch.requestFocus();
		View actionClearSearch = findViewById(R.id.search_clear);

		mSearchHelper = new SearchUiHelper(textSearch, actionClearSearch);
		mSearchHelper.setOnSearchListener(this);

		ViewGroup frameSearchAds = (ViewGroup) findViewById(R.id.frameSearchSuggestionAds);
		AdPromotionManager.getInstance(getContext()).initializeAdSearchHeader(frameSearchAds, null);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mListAdapter = new ListAdapter(getContext(), null);
		// This cursor feeds the suggestion rows shown while the search box is empty. onDestroy
		// closes it, and the search cursor.
		Cursor emptyCursor = NearestPlacesManager.getInstance(getContext()).getNearest(null, -1);
		mListAdapter.setEmptyCursor(emptyCursor);
		recyclerView.setAdapter(mListAdapter);
		// Starts in suggestion mode: TextUtils.isEmpty(null) is true, so the title row and
		// suggestions show before anything is typed.
		updateEmpty(null);
	}

	@Override
	protected void onDestroy() {
		// The search cursor is dropped from the adapter first; the suggestion cursor never goes
		// through changeCursor, so it must be closed separately here.
		mListAdapter.changeCursor(null);
		if (mListAdapter.mEmptyCursor != null) {
			mListAdapter.mEmptyCursor.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts as back, and any unhandled item goes to the superclass, whose answer is
		// returned.
		boolean result = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.action_settings) {
			performShowSettings();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onSearchTextChanged(CharSequence searchText) {
		// The mode is switched before the query starts, so clearing the box shows suggestions at
		// once, while a query for the empty text still runs.
		updateEmpty(searchText);
		onSearch(searchText);
	}

	@Override
	public void onSearchSubmit(CharSequence searchText) {

	}

	@Override
	public void onClearSearch() {

	}

	private void updateEmpty(CharSequence searchText) {
		if (mListAdapter != null) {
			mListAdapter.setIsEmpty(TextUtils.isEmpty(searchText));
		}
	}

	private void onSearch(CharSequence searchText) {
		// Only null skips the query and clears the results; an empty string still runs a query,
		// whose rows stay hidden while mIsEmpty is true.
		if (searchText != null) {
			Log.i(TAG, "onSearch, searchText=" + searchText);
			AsyncTask<String, Void, Cursor> task = new AsyncTask<String, Void, Cursor>() {
				@Override
				protected Cursor doInBackground(String... params) {
					String searchText = params[0];
					String language = Common.getCurrentLanguage(getContext());
					// Both "my-" variants collapse to "my" before querying; the search text and
					// the language go to the provider as selection arguments, in that order.
					if ("my-mm".equals(language) || "my-zg".equals(language)) language = "my";
					Uri uri = DataContents.getSearchUri();
					return getContext().getContentResolver().query(uri,
							null, null, new String[] { searchText,
									language }, null);
				}

				@Override
				protected void onPreExecute() {
					mSearchHelper.setIsSearching(true);
					showLoading(true);
				}

				@Override
				protected void onPostExecute(Cursor result) {
					// Runs on the main thread; the returned cursor, which a content resolver may
					// give as null, replaces the adapter's search cursor.
					mSearchHelper.setIsSearching(false);
					showLoading(false);
					mListAdapter.changeCursor(result);
				}

				@Override
				protected void onCancelled() {
					mSearchHelper.setIsSearching(false);
					showLoading(false);
				}

			};
			task.execute(searchText.toString());
		} else {
			mListAdapter.changeCursor(null);
		}
	}

	/**
	 * Creates the non-cancelable dialog on first use; the isShowing checks make a repeated show or
	 * a repeated dismiss do nothing.
	 */
	protected void showLoading(boolean show) {
		synchronized (mLoadingLock) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getContext());
				mProgressDialog.setCancelable(false);
			}
			if (show && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			} else if (!show && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	private void performShowSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);

	}

	private void performItemClick(View v) {
		// Title rows, no-result rows and rows without a positive itemId carry no tag and are
		// ignored. Otherwise the tag Bundle from onBindItemView becomes the detail screen's
		// extras: id, categoryType and, when the cursor has those columns, category and
		// categoryId.
		if (v != null && v.getTag() != null) {
			Bundle tags = (Bundle) v.getTag();

			Intent intent = new Intent(getContext(),
					PlaceDetailsActivity.class);
			intent.putExtras(tags);

			getContext().startActivity(intent);
		}
	}

	private class ListAdapter extends CursorRecyclerViewAdapter<RecyclerViewHolder> {
		/**
		 * Mirrors whether the search text is empty; when true, counts, view types and binding all
		 * use mEmptyCursor instead of the search cursor.
		 */
		private boolean mIsEmpty;
		private Cursor mEmptyCursor;

		public ListAdapter(Context context, Cursor cursor) {
			super(context, cursor, false);
		}

		/**
		 * Kept apart from the cursor that changeCursor swaps, so search results never replace it.
		 */
		public void setEmptyCursor(Cursor emptyCursor) {
			this.mEmptyCursor = emptyCursor;
		}

		public void setIsEmpty(boolean isEmpty) {
			this.mIsEmpty = isEmpty;
			// Item count and view types both depend on mIsEmpty, so the whole list is redrawn.
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// Example: in suggestion mode with 5 suggestion rows the count is 6 (title plus rows);
			// with search text and 0 results it is 1, the no-result row; with 4 results it is 4.
			int itemCount = super.getItemCount();
			if (mIsEmpty) {
				if (mEmptyCursor != null) {
					itemCount = mEmptyCursor.getCount() + 1;
				} else {
					itemCount = 1;
				}
			} else if (itemCount == 0) {
				itemCount = 1;
			}

			return itemCount;
		}

		// View types: 0 = place item, 1 = suggestion title, 2 = no-result message
		@Override
		public int getItemViewType(int position) {
			int itemViewType = 0;
			// In suggestion mode only position 0 is the title; with search text, a zero-row cursor
			// makes its single row the no-result type.
			if (mIsEmpty) {
				if (position == 0) {
					itemViewType = 1;
				} else {
					itemViewType = 0;
				}
			} else {
				int count = super.getItemCount();
				if (count == 0) {
					itemViewType = 2;
				} else {
					itemViewType = 0;
				}
			}
			return itemViewType;
		}

		@Override
		public void onBindViewHolder(RecyclerViewHolder holder, int position) {
			// While the search box or the search cursor is empty, rows come from the suggestion
			// cursor shifted by one, because position 0 is the title row. Position 0 asks for row
			// -1, moveToPosition fails, and null is bound, giving the title or the no-result message.
			if (mIsEmpty || super.getItemCount() == 0) {
				if (mEmptyCursor != null && mEmptyCursor.moveToPosition(position - 1)) {
					onBindViewHolder(getContext(), holder, mEmptyCursor);
				} else {
					onBindViewHolder(getContext(), holder, null);
				}
			} else {
				super.onBindViewHolder(holder, position);
			}
		}

		@Override
		public RecyclerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
			View view;
			// The title layout is chosen only in suggestion mode; a type 1 arriving outside that
			// mode gets the place-item layout.
			if (mIsEmpty && viewType == 1) {
				view = inflater.inflate(R.layout.list_item_search_title, parent, false);
			} else if (viewType == 2) {
				view = inflater.inflate(R.layout.list_item_simple, parent, false);
			} else {
				view = inflater.inflate(R.layout.list_item_twolines_icon, parent, false);
			}
			return new RecyclerViewHolder(view, viewType);
		}

		@Override
		public void onBindViewHolder(Context context, RecyclerViewHolder holder, Cursor cursor) {
			View view = holder.getItemView();
			if (mIsEmpty) {
				int viewType = holder.getViewType();
				if (viewType == 1) {
					TextView textItemTitle = (TextView) ((ViewGroup) view).findViewById(android.R.id.text1);
					textItemTitle.setText(R.string.title_suggestion);
				} else if (viewType == 0 && cursor != null) {
					onBindItemView((ViewGroup) view, cursor);
				}
			} else {
				// Outside suggestion mode a null cursor arrives only for the single no-result row,
				// whose layout is used directly as a TextView.
				if (cursor == null) {
					TextView textItemMessage = (TextView) view;
					textItemMessage.setGravity(Gravity.TOP);
					textItemMessage.setText(R.string.message_no_result);
				} else {
					onBindItemView((ViewGroup) view, cursor);
				}
			}
		}

		private void onBindItemView(ViewGroup view, Cursor cursor) {
			if (view != null && cursor != null) {
				// id stays -1 when the cursor has no itemId column, so such rows get no tag.
				long id = -1;
				int colIdx = cursor.getColumnIndex("itemId");
				if (colIdx > -1) {
					id = cursor.getLong(colIdx);
				}

				// Rows without a positive itemId get no tag (a recycled row's tag is cleared), so
				// performItemClick ignores them.
				view.setTag(null);
				if (id > 0 ) {
					String categoryType = "";
					colIdx = cursor.getColumnIndex("type");
					if (colIdx > -1) {
						categoryType = cursor.getString(colIdx);
					}

					Bundle tags = new Bundle();
					tags.putLong("id", id);
					tags.putString("categoryType", categoryType);

					colIdx = cursor.getColumnIndex("category");
					if (colIdx > -1) {
						tags.putString("category", cursor.getString(colIdx));
					}
					colIdx = cursor.getColumnIndex("categoryid");
					if (colIdx > -1) {
						tags.putLong("categoryId", cursor.getLong(colIdx));
					}

					view.setClickable(true);
					view.setTag(tags);
					view.setOnClickListener(mListItemClickListener);
					ImageView imageIcon = (ImageView) view.findViewById(android.R.id.icon);
					// Types other than these four leave the icon image as it was.
					if ("place".equals(categoryType)) {
						imageIcon.setImageResource(R.drawable.ic_place);
					} else if ("hotel".equals(categoryType)) {
						imageIcon.setImageResource(R.drawable.ic_hotel);
					} else if ("restaurant".equals(categoryType)) {
						imageIcon.setImageResource(R.drawable.ic_restaurant);
					} else if ("cruise".equals(categoryType)) {
						imageIcon.setImageResource(R.drawable.ic_cruise);
					}
					TextView textItemTitle = (TextView) view.findViewById(android.R.id.text1);
					TextView textItemSubTitle = (TextView) view.findViewById(android.R.id.text2);
					colIdx = cursor.getColumnIndex("title");
					if (colIdx > -1) {
						textItemTitle.setText(Common.getTranslatedText(getContext(), cursor.getString(colIdx)));
					}

					// The distance subtitle is set only when a latitude column exists. A missing
					// longitude column counts as 0, and -1 in either coordinate gives an empty
					// subtitle; for example, latitude 16.8 with longitude -1 shows nothing.
					colIdx = cursor.getColumnIndex("latitude");
					if (colIdx > -1) {
						double latitude = cursor.getDouble(colIdx);
						double longitude = 0;
						colIdx = cursor.getColumnIndex("longitude");
						if (colIdx > -1) {
							longitude = cursor.getDouble(colIdx);
						}

						if (latitude == -1 || longitude == -1) {
							textItemSubTitle.setText(R.string.empty_string);
						} else {
							textItemSubTitle.setText(Common
									.latLonToDistance(getContext(), latitude,
											longitude));
						}
					}
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			// The suggestion cursor is set from outside but owned here; onDestroy closes it, and
			// closing it again when the adapter is collected does nothing.
			if (mEmptyCursor != null) {
				mEmptyCursor.close();
			}

			super.finalize();
		}
	}
}
