/*
 * Shows the details of one place picked by intent extras ("id", "categoryType", "categoryId",
 * "category"). It reads the place's row through DataUtils.getPlaces and binds its title,
 * description, subtitle, address, phone links, rating stars and distance into the layout. onCreate
 * wires the action buttons, starts location finding and loads the header photo. It then calls
 * notifyDataSetChanged, which queries, binds, and starts loading reviews and nearby places. The
 * review load callback fills the user's own review fields, which the review dialog later receives,
 * and a found location rewrites the distance label.
 */
package com.rentera.letstrip.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.DataUtils;
import com.rentera.letstrip.fragment.ReviewRatingFragment;
import com.rentera.letstrip.helper.ImageLoader;
import com.rentera.letstrip.helper.NearestPlacesManager;
import com.rentera.letstrip.helper.PhotoManager;
import com.rentera.letstrip.helper.ReviewDataManager;
import com.rentera.letstrip.helper.TrackingManager;
import com.s16.app.NetworkUtils;
import com.s16.drawing.RatingStarsDrawable;
import com.s16.widget.FindLocationView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements NotifyDataSetChangedListener so the place row can be re-queried and rebound on
 * demand, and OnFindLocationListener to receive the device location used for the distance label.
 */
public class PlaceDetailsActivity extends AppCompatActivity implements NotifyDataSetChangedListener, FindLocationView.OnFindLocationListener {
    protected final static String TAG = PlaceDetailsActivity.class.getSimpleName();

    /**
     * Raw value of the row's "title" column, not translated; it is sent to tracking and passed to
     * the map screen.
     */
    private String mTitle;
    /**
     * Place coordinates from the row, kept for recomputing distance once a device location arrives
     * and for the map intent.
     */
    private double mLatitude;
    private double mLongitude;
    private Location mLocation;
    /**
     * Set in bindData when the row's "userid" is non-null and non-zero, and flipped by
     * performFavorite only after a successful save.
     */
    private boolean mIsFavorite;
    /**
     * True only when both coordinates are strictly positive, so rows at -1,-1, at 0,0 or with any
     * negative coordinate disable the map action.
     */
    private boolean mIsMapVisible;

    private TextView mActionAddToGuide;
    private TextView mActionFavorite;
    private TextView mActionReview;
    private TextView mActionMap;

    private ViewGroup mLayoutReviewsList;
    private ViewGroup mLayoutNearByList;
    private FindLocationView mLocationView;

    /**
     * The logged-in user's own review, filled asynchronously by the review load callback; until
     * then these hold 0, null and 0, and those defaults are what the review dialog receives.
     */
    private int mRate;
    private String mReviewText;
    private long mReviewId;

    protected Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mActionAddToGuide = (TextView) findViewById(R.id.actionAddToGuid);
        mActionAddToGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAddToGuide(view);
            }
        });
        mActionFavorite = (TextView) findViewById(R.id.actionFavorite);
        mActionFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performFavorite(view);
            }
        });
        mActionReview = (TextView) findViewById(R.id.actionReview);
        mActionReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performReview(view);
            }
        });
        mActionMap = (TextView) findViewById(R.id.actionMap);
        mActionMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performMap(view);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performCheckIn(view);
            }
        });
        // The check-in button is hidden for logged-out users; performCheckIn still checks login
        // itself.
        if(!Common.isLoggedIn(getContext())) {
            fab.setVisibility(View.GONE);
        }

        mLayoutReviewsList = (ViewGroup) findViewById(R.id.layoutReviewList);
        mLayoutNearByList = (ViewGroup) findViewById(R.id.layoutNearByList);
        // Request find location.
        mLocationView = (FindLocationView) findViewById(R.id.findLocationView);
        // Results arrive in onFoundLocation, which replaces the distance computed from the place
        // row.
        mLocationView.setOnFindLocationListener(this);
        mLocationView.show();

        ImageView imageView = (ImageView) findViewById(R.id.imageDetailsTop);
        // The photo URI is built from the intent's id and lower-cased category type; the
        // placeholder is shown until the image is loaded.
        Uri imageUri = PhotoManager.getInstance(getContext()).getPhotoUri(getArgsId(), getArgsCategoryType(), null, "normal");
        ImageLoader.with(getContext())
                .load(imageUri)
                .placeholder(R.drawable.default_img_large)
                .into(imageView);

        // Must run before the next lines: it sets mTitle, which tracking sends, and mIsFavorite,
        // which updateFavorite reads.
        notifyDataSetChanged();

        TrackingManager.send(getContext(), TAG, mTitle, getArgsCategoryType(), TrackingManager.ACTION_VIEW);

        updateAddToGuide();
        updateFavorite();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so only items other than home and settings fall through to the superclass
        // result.
        boolean consumed = true;
        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_settings) {
            performShowSettings();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void notifyDataSetChanged() {
        // getData returns null when the category type is empty; then nothing is bound and the
        // views keep their layout defaults.
        Cursor c = getData();
        if (c != null) {
            // Only the first row is used, even if the selection matches several.
            if (c.moveToFirst()) {
                int colIdx = c.getColumnIndex("title");
                if (colIdx > -1) {
                    mTitle = c.getString(colIdx);
                }
                bindData(c);
            }
            // The cursor is closed right after binding, so bindData and its callees must not keep
            // it.
            c.close();
        }
    }

    @Override
    public void onFoundLocation(Location location) {
        mLocation = location;
        updateDistance();
    }

    @Override
    public void onFindLocationError() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the location view can continue its request once the location permission is
        // granted.
        mLocationView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs only after a location has been found; it uses the overload taking an explicit
     * {latitude, longitude} pair and overwrites the label bindData set.
     */
    private void updateDistance() {
        if(mLocation != null) {
            double[] currentLoc = new double[] { mLocation.getLatitude(), mLocation.getLongitude() };
            TextView textImageBottom = (TextView) findViewById(R.id.detailTopReviews);
            textImageBottom.setText(Common.latLonToDistance(currentLoc, mLatitude, mLongitude));
        }
    }

    /**
     * Returns place ID from started intent. Returns 0 if start intent doesn't
     * contain this info.
     */
    protected long getArgsId() {
        // Missing extra gives 0, which getData would then query as the place id.
        return getIntent() != null ? getIntent().getLongExtra("id", 0) : 0;
    }

    /**
     * Returns place category from started intent.
     */
    protected String getArgsPlacesCategory() {
        // The string-resource fallback applies only when there is no intent; an intent without a
        // "category" extra yields null.
        return getIntent() != null ? getIntent().getStringExtra("category")
                : getResources().getString(R.string.caption_place_list);
    }

    /**
     * Returns place category type in lower case, or an empty string if absent.
     */
    protected String getArgsCategoryType() {
        if (getIntent() != null) {
            String value = getIntent().getStringExtra("categoryType");
            if(value != null) {
                // Every caller gets lower case, including getData, which uses this value as the
                // table name in its selection.
                return value.toLowerCase();
            }
        }
        return "";
    }

    protected long getArgsCategoryId() {
        // Defaults to 1 when the extra is missing.
        return getIntent() != null ? getIntent().getLongExtra("categoryId", 1) : 1;
    }

    private void bindData(Cursor c) {
        TextView textTitle = (TextView) findViewById(R.id.detailsTitle);
        TextView textDescription = (TextView) findViewById(R.id.detailsDescription);

        ViewGroup subtitleFrame = (ViewGroup) findViewById(R.id.frameDetailsSubtitle);
        TextView subtitleDesc = (TextView) subtitleFrame.findViewById(R.id.detailsDescriptionSubtitle);

        ViewGroup addressFrame = (ViewGroup) findViewById(R.id.frameDetailsAddress);
        TextView addressDesc = (TextView) addressFrame.findViewById(R.id.detailsDescriptionAddress);

        ViewGroup phonenoFrame = (ViewGroup) findViewById(R.id.frameDetailsPhoneno);
        TextView phonenoDesc = (TextView) phonenoFrame.findViewById(R.id.detailsDescriptionPhoneno);

        TextView textImageBottom = (TextView) findViewById(R.id.detailTopReviews);
        // Stars start at 0 and change only if both the rate and the user count are positive.
        RatingStarsDrawable starsDrawable = new RatingStarsDrawable(getContext());
        int hotColor = getResources().getColor(R.color.star_small_color_hot);
        starsDrawable.setHotColor(hotColor);
        starsDrawable.setValue(0);
        textImageBottom.setCompoundDrawablesWithIntrinsicBounds(starsDrawable, null, null, null);

        int colIdx;
        colIdx = c.getColumnIndex("title");
        if (colIdx > -1) {
            String text = c.getString(colIdx);

            // The title is shown translated, while mTitle keeps the raw text.
            textTitle.setText(Common.getTranslatedText(getContext(), text));
        }

        colIdx = c.getColumnIndex("description");
        if (colIdx > -1) {
            String text = c.getString(colIdx);
            // An empty description hides just the text view; for subtitle, address and phone the
            // whole frame is hidden instead. When a column is absent, its views are left
            // untouched.
            if (!TextUtils.isEmpty(text)) {
                textDescription.setText(Html.fromHtml(Common.getTranslatedText(getContext(), text)));
            } else {
                textDescription.setVisibility(View.GONE);
            }
        }

        colIdx = c.getColumnIndex("subtitle");
        if (colIdx > -1) {
            String text = c.getString(colIdx);
            if (!TextUtils.isEmpty(text)) {
                subtitleDesc.setText(Html.fromHtml(Common.getTranslatedText(getContext(), text)));
                // LinkMovementMethod makes the links produced by the HTML clickable.
                subtitleDesc.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                subtitleFrame.setVisibility(View.GONE);
            }
        }

        colIdx = c.getColumnIndex("address");
        if (colIdx > -1) {
            String text = c.getString(colIdx);
            if (!TextUtils.isEmpty(text)) {
                addressDesc.setText(Html.fromHtml(Common.getTranslatedText(getContext(), text)));
                addressDesc.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                addressFrame.setVisibility(View.GONE);
            }
        }

        colIdx = c.getColumnIndex("phoneno");
        if (colIdx > -1) {
            String text = c.getString(colIdx);
            if (!TextUtils.isEmpty(text)) {
                createClickablePhones(text, phonenoDesc);
            } else {
                phonenoFrame.setVisibility(View.GONE);
            }
        }

        int userid = 0;
        colIdx = c.getColumnIndex("userid");
        if (colIdx > -1) {
            // A null userid counts as 0, which makes the place not a favorite.
            if(c.isNull(colIdx)) {
                userid = 0;
            } else {
                userid = c.getInt(colIdx);
            }
        }

        colIdx = c.getColumnIndex("rate");
        if (colIdx > -1) {
            int rate = c.getInt(colIdx);
            colIdx = c.getColumnIndex("numusers");
            if (colIdx > -1) {
                int numusers = c.getInt(colIdx);
                if (rate > 0 && numusers > 0) {
                    // The rate column is divided by the user count and rounded, e.g. rate 14 with
                    // 4 users gives 3.5, which Math.round turns into 4 stars.
                    int rateVal = Math.round((float) rate / numusers);
                    starsDrawable.setValue(rateVal);
                }
            }
        }

        colIdx = c.getColumnIndex("latitude");
        if (colIdx > -1) {
            double latitude = c.getDouble(colIdx);
            // Stays 0 when the longitude column is absent, which also keeps the map action
            // disabled.
            double longitude = 0;
            colIdx = c.getColumnIndex("longitude");
            if (colIdx > -1) {
                longitude = c.getDouble(colIdx);
            }

            // -1,-1 marks a place without a location: the distance label is blanked and
            // mIsMapVisible becomes false.
            if(latitude == -1 && longitude == -1) {
                textImageBottom.setText(R.string.empty_string);
            } else {
                // Uses the context overload for an initial distance; updateDistance replaces it
                // once a device location is found.
                textImageBottom.setText(Common.latLonToDistance(getContext(), latitude, longitude));
            }

            mLatitude = latitude;
            mLongitude = longitude;
            // E.g. 16.8 and 96.1 enable the map, while a longitude of 0 disables it.
            mIsMapVisible = latitude > 0 && longitude > 0;
        }

        mIsFavorite = userid != 0;

        // Each bind reloads reviews and nearby places, so every notifyDataSetChanged call starts
        // both loads again.
        updateReview();
        updateNearBy();
    }

    /**
     * Helper function generate clickable phones from given phone string @text.
     * Example: "Text1, Text2, Text3" ==>  "<a href="tel:Text1">Text1</a>, <a href="tel:Text2">Text2</a>, <a href="tel:Text3">Text3</a>"
     *
     * @param text string separate by ","
     * @param textView
     */
    private void createClickablePhones(String text, TextView textView) {
        StringBuilder htmlText = new StringBuilder();
        // Matches each run of characters between commas; each run is trimmed and wrapped in a tel:
        // link, and ", " is put only between links. E.g. "0911, 0922" becomes two links.
        Pattern pattern = Pattern.compile("[^,]+");
        Matcher m = pattern.matcher(text);
        while(m.find()) {
            if(!TextUtils.isEmpty(m.group())) {
                String phone = m.group().trim();
                Log.i(TAG, "Phone = " + phone);
                if(htmlText.length() > 0) {
                    htmlText.append(", ");
                }
                htmlText.append("<a href=\"tel:" + phone + "\">" + phone + "</a>");
            }
        }

        textView.setText(Html.fromHtml(htmlText.toString()));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void updateReview() {
        if(mLayoutReviewsList != null) {
            ReviewDataManager.getInstance(getContext()).loadReviews(mLayoutReviewsList, getArgsCategoryType(), getArgsId(), new ReviewDataManager.ReviewLoadListener() {
                @Override
                public void onReviewPreLoad() {
                }

                @Override
                public void onReviewPostLoad(Cursor cursor) {
                    if (cursor != null) {
                        Bundle user = Common.getCurrentLogin(getContext());
                        // A logged-out user gets -1, and the userId > 0 check below then skips the
                        // search entirely.
                        long userId = user != null ? user.getLong("id") : -1;
                        int rate = -1;
                        String reviewText = null;
                        long reviewId = -1;

                        if (cursor.moveToFirst() && userId > 0) {
                            // Scans the rows for the first review written by the logged-in user;
                            // the break leaves the cursor on that row, and the reads below rely on
                            // that.
                            for (int i = 0; i < cursor.getCount(); i++) {
                                if (cursor.moveToPosition(i)) {
                                    int colIdx = cursor.getColumnIndex("userid");
                                    if (userId == cursor.getLong(colIdx)) {
                                        colIdx = cursor.getColumnIndex("id");
                                        if (colIdx > -1) {
                                            reviewId = cursor.getLong(colIdx);
                                        }
                                        break;
                                    }
                                }
                            }

                            // reviewId stays -1 when no row matches or the matched row has no "id"
                            // column; then the user's review fields are left unchanged.
                            if (reviewId > -1) {
                                int colIdx = cursor.getColumnIndex("rate");
                                if (colIdx > -1) {
                                    rate = cursor.getInt(colIdx);
                                }
                                colIdx = cursor.getColumnIndex("reviewtext");
                                if (colIdx > -1) {
                                    reviewText = cursor.getString(colIdx);
                                    // Called only when the "reviewtext" column exists; the rate
                                    // defaults to -1 if its column is missing.
                                    setUserReview(rate, reviewText, reviewId);
                                }

                                Log.i("ReviewLoadListener", reviewText + " " + reviewId + " " + rate);
                            }
                        }
                    }
                }
            });
        }
    }

    private void updateNearBy() {
        if(mLayoutNearByList != null) {
            NearestPlacesManager.getInstance(getContext()).loadPlaces(getSupportFragmentManager(), mLayoutNearByList, getArgsCategoryType(), getArgsId());
        }
    }

    /**
     * Returns a cursor that points to the place with the given ID in its category table.
     */
    protected Cursor getData() {
        Cursor c = null;
        Log.i(TAG, "getArgsId = " + getArgsId());
        String categoryType = getArgsCategoryType();
        if(!TextUtils.isEmpty(categoryType)) {
            // The lower-cased category type is quoted as the table name, and the place id is bound
            // as the single argument.
            String selection = "`" + categoryType.toLowerCase() + "`.`_id` IS ?";
            c = DataUtils.getPlaces(getContext(), categoryType, getArgsCategoryId(), selection,
                    new String[] {
                            String.valueOf(getArgsId())
                    }, null);
        }

        return c;
    }

    private void setUserReview(int rate, String reviewText, long reviewId) {
        mActionReview.setText(R.string.tools_action_editreview);
        mRate = rate;
        mReviewText = reviewText;
        mReviewId = reviewId;
    }

    private void updateAddToGuide() {
        // Queries the trip plan each time, so the icon matches stored state after onCreate and
        // after a removal.
        if(DataUtils.isInTripPlan(getContext(), getArgsCategoryType(), getArgsId())) {
            mActionAddToGuide.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_guide_checked, 0, 0);
        } else {
            mActionAddToGuide.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_guide, 0, 0);
        }
    }

    private void updateFavorite() {
        if(mIsFavorite) {
            mActionFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_favorite_checked_white, 0, 0);
        } else {
            mActionFavorite.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_favorite_outline_white, 0, 0);
        }
    }

    private void performShowSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void performAddToGuide(View v) {
        if (Common.checkRequestLogin(getContext())) {
            // Works as a toggle: a place not yet in the plan opens AddTripPlanActivity, and one
            // already in it asks to confirm removal.
            if (!DataUtils.isInTripPlan(getContext(), getArgsCategoryType(), getArgsId())) {
                Intent intent = new Intent(getContext(), AddTripPlanActivity.class);
                intent.putExtra("id", getArgsId());
                intent.putExtra("categoryType", getArgsCategoryType());
                getContext().startActivity(intent);
            } else {
                removeFromTripPlan();
            }
        }
    }

    private void performFavorite(View v) {
        if (Common.checkRequestLogin(getContext())) {
            String categoryType = getArgsCategoryType();
            // The current flag is passed so the save can add or remove; the flag and icon change
            // only when the save reports success.
            if (DataUtils.saveUserFavorite(getContext(), getArgsId(), categoryType, mIsFavorite)) {
                mIsFavorite = !mIsFavorite;
                updateFavorite();
            }
        }
    }

    private void performReview(View v) {
        // Requires both internet and login; the dialog is seeded with the user's existing review
        // if the review load found one, otherwise with the defaults.
        if(Common.checkRequireInternet(getContext())) {
            if (Common.checkRequestLogin(getContext())) {
                ReviewRatingFragment fragment = new ReviewRatingFragment();
                Bundle args = new Bundle();
                args.putLong("id", getArgsId());
                args.putString("categoryType", getArgsCategoryType());
                args.putInt("rate", mRate);
                args.putString("reviewText", mReviewText);
                args.putLong("reviewId", mReviewId);
                fragment.setArguments(args);
                fragment.show(getSupportFragmentManager(), "ReviewRatingFragment");
            }
        }
    }

    private void performMap(View v) {
        // Does nothing when the place has no usable coordinates.
        if (mIsMapVisible) {
            Intent intent = new Intent(getContext(), MapGuideActivity.class);
            intent.putExtra("latitude", mLatitude);
            intent.putExtra("longitude", mLongitude);
            intent.putExtra("title", mTitle);
            intent.putExtra("category", getArgsPlacesCategory());
            startActivity(intent);
        }
    }

    private void performCheckIn(View v) {
        // Opens check-in only when the user is logged in and the network is connected.
        if(Common.checkRequestLogin(getContext()) && NetworkUtils.isConnected(getContext())) {
            Intent intent = new Intent(getContext(), AddCheckInActivity.class);
            startActivity(intent);
        }
    }

    private void removeFromTripPlan() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.action_delete);
        builder.setMessage(R.string.message_delete_confirm);
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes trip plan items whose type and reference id match this place; the icon
                // refreshes only if at least one row was removed, and the dialog is dismissed
                // either way.
                Uri uri = DataContents.TABLE_TRIPPLAN_ITEM.getUri();
                int result = getContext().getContentResolver().delete(uri,
                        "`type` IS ? AND `refrenceid` IS ?",
                        new String[] { getArgsCategoryType(), String.valueOf(getArgsId()) });
                if(result > 0) {
                    Common.showMessage(getContext(), R.string.message_tripplan_removed);
                    updateAddToGuide();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
