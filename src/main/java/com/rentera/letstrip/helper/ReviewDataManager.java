/*
 * Loads the reviews for one item, given as a type and an id, into a parent layout with three fixed
 * review slots, and opens a detail or full-list screen when the user taps. loadReviews runs a
 * query through the content resolver on a background thread. It writes the returned JSON to a
 * cache file for that item, or reads the file back when the query gives no cursor, and then fills
 * the slots on the UI thread through bindItemView. bindItemView records each bound review id
 * against its row position in a static map that every instance shares. loadReviews clears that map
 * before each pass, and showReviewDetail opens nothing while the map is empty.
 */
package com.rentera.letstrip.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.rentera.letstrip.activity.ReviewDetailActivity;
import com.rentera.letstrip.activity.ReviewListActivity;
import com.rentera.letstrip.data.RemoteProvider;
import com.s16.app.SimpleCacheManager;
import com.s16.app.SimpleCacheManager.CacheTransactionException;
import com.s16.data.JSONArrayCursor;
import com.s16.drawing.RatingStarsDrawable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewDataManager {
	protected static final String TAG = ReviewDataManager.class.getSimpleName();
	private final Context mContext;
	/**
	 * Static, so positions recorded by one instance are visible to every other instance; the
	 * constructor creates it only the first time.
	 */
	private static Map<Long, Integer> mIdPositionCache;

	/**
	 * Reads the Bundle that bindItemView set as the view tag; a view with no tag passes null, and
	 * performItemClick then does nothing.
	 */
	private View.OnClickListener mItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle tag = null;
			if (v.getTag() != null) {
				tag = (Bundle) v.getTag();
			}
			performItemClick(tag);
		}

	};

	/**
	 * Reads the Bundle that onPostExecute sets on the all-reviews button, holding "type" and
	 * "typeId".
	 */
	private View.OnClickListener mAllReviewClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle tag = null;
			if (v.getTag() != null) {
				tag = (Bundle) v.getTag();
			}
			performAllReviewClick(tag);
		}

	};

	/**
	 * Builds a new instance on each call; the only thing the instances share is the static
	 * id-to-position map.
	 */
	public static ReviewDataManager getInstance(Context context) {
		return new ReviewDataManager(context);
	}

	public ReviewDataManager(Context context) {
		mContext = context;
		if (mIdPositionCache == null) {
			mIdPositionCache = new HashMap<Long, Integer>();
		}
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Belongs to each instance, while the map it guards is static.
	 */
	private final Object mIdPositionCacheLock = new Object();

	public void putIdPosition(long id, int position) {
		synchronized (mIdPositionCacheLock) {
			mIdPositionCache.put(id, position);
		}
	}

	/**
	 * Returns -1 when the id was never recorded or the map is empty; otherwise returns the row
	 * index that bindItemView stored for that id.
	 */
	public int getIdPosition(long reviewId) {
		int position = -1;
		synchronized (mIdPositionCacheLock) {
			if (mIdPositionCache != null && mIdPositionCache.size() != 0) {
				if (mIdPositionCache.containsKey(reviewId)) {
					Integer pos = mIdPositionCache.get(reviewId);
					if (pos != null) {
						position = pos;
					}
				}
			}
		}
		return position;
	}

	/**
	 * Builds a cursor from the "d" member of a response object and returns null when the object is
	 * null, "d" is missing, or "d" is neither an array nor an object.
	 */
	private JSONArrayCursor getJsonCursor(JSONObject resultObject) {
		JSONArrayCursor result = null;
		if (resultObject != null) {
			JSONArray resultArray = null;
			JSONObject resultObj = null;
			if (resultObject.has("d")) {
				try {
					resultArray = resultObject.getJSONArray("d");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// "d" may hold a single object instead of an array
			if (resultArray == null) {
				try {
					resultObj = resultObject.getJSONObject("d");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A lone object is wrapped in a one-element array, so callers always get a cursor
				// over rows.
				if (resultObj != null) {
					resultArray = new JSONArray();
					resultArray.put(resultObj);
				}
			}
			if (resultArray != null) {
				result = new JSONArrayCursor(resultArray);
			}
		}
		return result;
	}

	/**
	 * For example, type "Hotel" with id 42 gives "json_hotel_42"; lower-casing means different
	 * capitalisations of a type share one file.
	 */
	private String getCacheFileName(String type, long typeId) {
		return "json_" + type.toLowerCase() + "_" + typeId;
	}

	/**
	 * Returns null when no cache file exists, the read fails, or the stored text is not a JSON
	 * object with a usable "d".
	 */
	public Cursor getCachedCursor(String type, long typeId) {
		String fileName = getCacheFileName(type, typeId);
		SimpleCacheManager cache = SimpleCacheManager.getInstance(getContext());
		Cursor cursor = null;
		if (cache.hasFile(fileName)) {
			String jsonString = null;
			try {
				jsonString = cache.readString(fileName);
			} catch (CacheTransactionException e) {
				e.printStackTrace();
			}
			if (jsonString != null) {
				Log.i(TAG, jsonString);

				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					cursor = getJsonCursor(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return cursor;
	}

	/**
	 * Does nothing unless the parent is non-null and holds the loading layout, the list frame and
	 * the all-reviews button.
	 */
	public void loadReviews(ViewGroup parent, final String type, final long typeId,
			final ReviewLoadListener listener) {
		if (parent != null) {
			final TextView textTitle = (TextView) parent.findViewById(R.id.textTitle);
			final ViewGroup loadingLayout = (ViewGroup) parent.findViewById(R.id.layoutReviewLoading);
			final ViewGroup listLayout = (ViewGroup) parent.findViewById(R.id.frameReviewList);
			final Button actionAllReviews = (Button) parent.findViewById(R.id.actionAllReviews);
			if (loadingLayout != null && listLayout != null && actionAllReviews != null) {
				new AsyncTask<Void, Void, Cursor>() {

					@Override
					protected Cursor doInBackground(Void... params) {
						// The type is lower-cased here as it is in the cache file name, so the
						// remote query and the cache key agree.
						Uri uri = RemoteProvider.getUriBuilder("getReview")
								.appendQueryParameter("type", type.toLowerCase())
								.appendQueryParameter("refid", String.valueOf(typeId)).build();
						Cursor result = getContext().getContentResolver().query(uri, null, null, null, null);
						String fileName = getCacheFileName(type, typeId);
						SimpleCacheManager cache = SimpleCacheManager.getInstance(getContext());
						// Store the remote result, or fall back to the cached copy when none came back
						if (result != null) {
							String cacheString = "";
							// A JSONArrayCursor is cached as its own string form; any other cursor
							// is asked, through respond, for the raw JSON under "d". If neither
							// yields text, an empty string is written.
							if (result instanceof JSONArrayCursor) {
								cacheString = result.toString();
							} else {
								Bundle cursorData = result.respond(Bundle.EMPTY);
								if (cursorData.containsKey("d")) {
									cacheString = cursorData.getString("d");
								}
							}
							Log.i(TAG, cacheString);
							try {
								cache.write(cacheString, fileName);
							} catch (CacheTransactionException e) {
								e.printStackTrace();
							}
						} else {
							// The fallback is used only when the query returned no cursor at all,
							// not when it returned an empty one.
							if (cache.hasFile(fileName)) {
								String jsonString = null;
								try {
									jsonString = cache.readString(fileName);
								} catch (CacheTransactionException e) {
									e.printStackTrace();
								}
								if (jsonString != null) {
									Log.i(TAG, jsonString);

									try {
										JSONObject jsonObject = new JSONObject(jsonString);
										result = getJsonCursor(jsonObject);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						return result;
					}

					@Override
					protected void onPreExecute() {
						listLayout.setVisibility(View.GONE);
						actionAllReviews.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.VISIBLE);
						if (listener != null) {
							listener.onReviewPreLoad();
						}
					}

					@Override
					protected void onPostExecute(Cursor cursor) {
						// Clears the old id-to-position entries so that only the reviews bound in
						// this pass can be looked up.
						mIdPositionCache.clear();
						int[] itemList = new int[] { R.id.reviewItem1, R.id.reviewItem2, R.id.reviewItem3 };
						int count = 0;
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								count = cursor.getCount();
								// Binds at most three rows. For example, with 5 reviews rows 0 to
								// 2 are shown and the rest are reached through the all-reviews
								// button.
								for (int i = 0, j = itemList.length; i < j; i++) {
									int itemId = itemList[i];
									ViewGroup reviewListItem = (ViewGroup) listLayout.findViewById(itemId);
									// Each slot is hidden first, because bindItemView makes it
									// visible only when its row exists and has an id; with 2
									// reviews the third slot stays hidden.
									reviewListItem.setVisibility(View.GONE);
									bindItemView(reviewListItem, cursor, i, type, typeId);
								}
							}
							// The listener gets the cursor before it is closed, so it must read
							// what it needs during the call.
							if (listener != null) {
								listener.onReviewPostLoad(cursor);
							}
							cursor.close();
							Log.i(TAG, "Review Count: " + count);
							// The button appears only when there are more reviews than slots: 4 or
							// more shows it, 3 or fewer hides it.
							if (count > itemList.length) {
								Bundle tag = new Bundle();
								tag.putString("type", type);
								tag.putLong("typeId", typeId);
								actionAllReviews.setTag(tag);
								actionAllReviews.setOnClickListener(mAllReviewClick);
								actionAllReviews.setVisibility(View.VISIBLE);
							} else {
								actionAllReviews.setVisibility(View.GONE);
							}
							listLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
						}
						// count stays 0 when the cursor is null or has no rows, so the title then
						// shows the no-review message.
						if (count == 0) {
							textTitle.setText(R.string.message_no_review);
						} else {
							textTitle.setText(R.string.caption_review_list);
						}
						loadingLayout.setVisibility(View.GONE);
					}

					@Override
					protected void onCancelled() {
						listLayout.setVisibility(View.GONE);
						actionAllReviews.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.GONE);
					}

				}.execute();
			}
		}
	}

	/**
	 * Fills one slot from the cursor row at the given position and returns true only when that row
	 * has an "id" column with a value above -1. On failure the slot's visibility is left
	 * unchanged.
	 */
	public boolean bindItemView(ViewGroup reviewListItem, Cursor cursor, int position, String type, long typeId) {
		boolean result = false;
		if (reviewListItem != null && cursor != null) {
			if (cursor.moveToPosition(position)) {
				int hotColor = ContextCompat.getColor(getContext(), R.color.star_small_color_hot);

				int colIdx = cursor.getColumnIndex("id");
				long id = -1;
				// Every id read, including a negative one, is recorded against this position
				// before the id is checked.
				if (colIdx > -1) {
					id = cursor.getLong(colIdx);
					putIdPosition(id, position);
				}
				if (id > -1) {
					reviewListItem.setVisibility(View.VISIBLE);

					long userid = -1;
					colIdx = cursor.getColumnIndex("userid");
					if (colIdx > -1) {
						userid = cursor.getLong(colIdx);
					}

					TextView textReviewTitle = (TextView) reviewListItem.findViewById(R.id.textReviewTitle);
					colIdx = cursor.getColumnIndex("username");
					if (colIdx > -1) {
						textReviewTitle.setText(cursor.getString(colIdx));
					}

					Uri avatarUri = AvatarImageManager.getInstance(getContext()).getAvatarImageUri(userid);

					ImageView imageAvatar = (ImageView) reviewListItem.findViewById(R.id.imageReviewAvatar);
					ImageLoader.with(getContext()).load(avatarUri).placeholder(R.drawable.default_avatar)
							.error(R.drawable.default_avatar).into(imageAvatar);

					colIdx = cursor.getColumnIndex("rate");
					RatingStarsDrawable ratingStarsDrawable = new RatingStarsDrawable(getContext());
					// A missing "rate" column draws zero stars.
					ratingStarsDrawable.setValue(colIdx > -1 ? cursor.getInt(colIdx) : 0);
					ratingStarsDrawable.setHotColor(hotColor);

					TextView textReviewRating = (TextView) reviewListItem.findViewById(R.id.textReviewRating);
					textReviewRating.setCompoundDrawablesWithIntrinsicBounds(ratingStarsDrawable, null, null, null);

					colIdx = cursor.getColumnIndex("updated_date");
					if (colIdx > -1) {
						// The timestamp must match the given pattern; if it fails to parse, the
						// rating text is left as it was.
						Date date = ConvertUtils.parseDate(cursor.getString(colIdx), "yyyy-MM-dd HH:mm:ss");
						if (date != null) {
							textReviewRating.setText(Constants.DATE_FORMAT.format(date));
						}
					}
					TextView textReviewDescription = (TextView) reviewListItem
							.findViewById(R.id.textReviewDescription);
					colIdx = cursor.getColumnIndex("reviewtext");
					if (colIdx > -1) {
						String reviewtext = cursor.getString(colIdx);
						// The review text is treated as HTML, so markup in it is rendered rather
						// than shown as text.
						textReviewDescription.setText(Html.fromHtml(reviewtext));
					}
					// The slot becomes clickable only when a type is known; the tag carries what
					// showReviewDetail needs to open this review.
					if (!TextUtils.isEmpty(type) && position > -1) {
						Bundle tag = new Bundle();
						tag.putInt("position", position);
						tag.putLong("id", id);
						tag.putString("type", type);
						tag.putLong("typeId", typeId);
						reviewListItem.setTag(tag);
						reviewListItem.setClickable(true);
						reviewListItem.setOnClickListener(mItemClick);
					}
				}
				result = id > -1;
			}
		}

		return result;
	}

	private void performItemClick(Bundle tag) {
		if (tag != null) {

			String type = tag.getString("type");
			long typeId = tag.getLong("typeId");
			long reviewId = tag.getLong("id");
			showReviewDetail(type, typeId, reviewId);
		}
	}

	private void performAllReviewClick(Bundle tag) {
		if (tag != null) {

			String type = tag.getString("type");
			long typeId = tag.getLong("typeId");
			showAllReviews(type, typeId);
		}
	}

	/**
	 * Opens nothing while the id-to-position map is empty, for example before any loadReviews pass
	 * has bound a row.
	 */
	public void showReviewDetail(String type, long typeId, long reviewId) {
		if (mIdPositionCache != null && mIdPositionCache.size() != 0) {
			Intent intent = new Intent(getContext(), ReviewDetailActivity.class);
			intent.putExtra("categoryType", type);
			intent.putExtra("typeId", typeId);
			intent.putExtra("id", reviewId);
			getContext().startActivity(intent);
		}
	}

	public void showAllReviews(String type, long typeId) {
		Intent intent = new Intent(getContext(), ReviewListActivity.class);
		intent.putExtra("categoryType", type);
		intent.putExtra("typeId", typeId);
		getContext().startActivity(intent);
	}

	/**
	 * onReviewPreLoad runs on the UI thread before the query starts, and onReviewPostLoad runs
	 * after the slots are bound and before the cursor closes.
	 */
	public interface ReviewLoadListener {
		public void onReviewPreLoad();

		public void onReviewPostLoad(Cursor cursor);
	}

}
