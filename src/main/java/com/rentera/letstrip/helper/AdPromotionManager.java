/*
 * Fills ad views from promotion rows held in a content provider: a shuffled image slider for
 * banners, and one image each for the search header and the list header. Each initialize method
 * queries rows active at the current time and builds an image URL on the HTTP service from the row
 * id. It keeps the row's ids in an IdData tag or slide bundle and shows or hides its container
 * depending on whether rows were found. A click goes to the caller's OnAdClickListener or, when
 * none is given, to a default that opens AdsDetailsActivity with the row's ids.
 */
package com.rentera.letstrip.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.rentera.letstrip.activity.AdsDetailsActivity;
import com.rentera.letstrip.data.DataContents;

import java.util.Calendar;
import java.util.Random;

public class AdPromotionManager {

    protected static final String TAG = AdPromotionManager.class.getSimpleName();

    /**
     * Receives the promotion row id, its reference id, its type and its category id. v is null
     * when the click comes from a slide.
     */
    public interface OnAdClickListener {
        void onAdClick(View v, long id, long refId, String type, long categoryId);
    }

    /**
     * Makes a new manager on every call, not a shared one.
     */
    public static AdPromotionManager getInstance(Context context) {
        return new AdPromotionManager(context);
    }

    private final Context mContext;
    public AdPromotionManager(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Fallback used when a caller passes a null listener. It forwards the four ids as extras under
     * the keys that AdsDetailsActivity is started with.
     */
    private OnAdClickListener mDefaultAdClickListener = new OnAdClickListener() {
        @Override
        public void onAdClick(View v, long id, long refId, String type, long categoryId) {
            Intent intent = new Intent(getContext(), AdsDetailsActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("refid", refId);
            intent.putExtra("categoryType", type);
            intent.putExtra("categoryid", categoryId);
            getContext().startActivity(intent);
        }
    };

    /**
     * Adds the slider frame to content each time it is called, then fills the slider and switches
     * between it and imageMainTop.
     */
    public void initializeAdBanner(ViewGroup content, OnAdClickListener clickListener) {
        ImageView imageMainTop = (ImageView) content.findViewById(R.id.imageMainTop);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup frameSlider = (ViewGroup) inflater.inflate(R.layout.layout_ad_slider, content, false);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        content.addView(frameSlider, layoutParams);

        SliderLayout sliderAds = (SliderLayout)frameSlider.findViewById(R.id.slider);
        int adsCount = 0;
        // The cursor is closed after the loop whether or not it had rows.
        Cursor cursor = getAdBannerData();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Holds row positions 0..n-1. After shuffling, they set the order in which rows
                // become slides, so the slide order changes on each call.
                int[] arrayIndex = new int[cursor.getCount()];
                for (int i=0; i<arrayIndex.length; i++) {
                    arrayIndex[i] = i;
                }

                adsCount = arrayIndex.length;
                shuffleArray(arrayIndex);

                Log.i(TAG, "initializeAdBanner : adsCount = " + adsCount);

                // Every shuffled position is visited once. A row whose image URI comes back null,
                // because its id is not positive, is given no slide.
                for (int i=0; i<arrayIndex.length; i++) {
                    if (cursor.moveToPosition(arrayIndex[i])) {
                        long id = -1;
                        int colIdx = cursor.getColumnIndex("_id");
                        if (colIdx != -1)
                            id = cursor.getLong(colIdx);

                        IdData tags = IdData.fromCursor(cursor);
                        TextSliderView textSliderView = new TextSliderView(getContext());
                        String name = "";
                        colIdx = cursor.getColumnIndex("title");
                        if (colIdx != -1)
                            name = cursor.getString(colIdx);

                        // The banner URL passes no category type and no size, so neither subtype
                        // nor size is added to the query.
                        Uri imageUri = getAdPromotionImageUri(id, null, "banner", null);
                        if (imageUri != null) {
                            textSliderView.description(name);
                            textSliderView.image(imageUri.toString());
                            textSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
                            if (clickListener != null) {
                                textSliderView.setOnSliderClickListener(new SliderClickListener(clickListener));
                            } else {
                                textSliderView.setOnSliderClickListener(new SliderClickListener(mDefaultAdClickListener));
                            }

                            // The IdData is stored in the slide's bundle under "data", which is
                            // where SliderClickListener reads it back.
                            textSliderView.bundle(new Bundle()).getBundle().putParcelable("data", tags);
                            sliderAds.addSlider(textSliderView);
                        }
                    }
                }
            }

            cursor.close();
        }

        sliderAds.setPresetTransformer(SliderLayout.Transformer.Stack);
        sliderAds.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderAds.setCustomAnimation(new DescriptionAnimation());
        sliderAds.setDuration(10000);

        // adsCount is the number of cursor rows, not the number of slides added. It decides
        // whether the slider or the fixed top image is visible.
        if (adsCount > 0) {
            imageMainTop.setVisibility(View.GONE);
            frameSlider.setVisibility(View.VISIBLE);
        } else {
            imageMainTop.setVisibility(View.VISIBLE);
            frameSlider.setVisibility(View.GONE);
        }
    }

    /**
     * Uses only the first active search promotion. content is hidden when there is none.
     */
    public void initializeAdSearchHeader(ViewGroup content, OnAdClickListener clickListener) {
        if (content != null) {
            ImageView imageView = (ImageView) content.findViewById(R.id.imageSearchSuggestionAds);
            boolean hasAds = false;
            Cursor cursor = getAdSearchHeaderData();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hasAds = true;
                    long id = -1;
                    int colIdx = cursor.getColumnIndex("_id");
                    if (colIdx != -1)
                        id = cursor.getLong(colIdx);
                    IdData tags = IdData.fromCursor(cursor);
                    // The "search" type with size "normal" selects this header's image. The view
                    // shows the placeholder drawable when the load gives no image.
                    Uri imageUri = getAdPromotionImageUri(id, null, "search", "normal");
                    ImageLoader.with(getContext())
                            .load(imageUri)
                            .placeholder(R.drawable.search_suggestion_image)
                            .into(imageView);
                    imageView.setTag(tags);
                }

                cursor.close();
            }

            // The click listener is attached only when an ad was bound, so a hidden header gets no
            // handler.
            if (hasAds) {
                content.setVisibility(View.VISIBLE);
                if (clickListener != null) {
                    imageView.setOnClickListener(new AdViewClickListener(clickListener));
                } else {
                    imageView.setOnClickListener(new AdViewClickListener(mDefaultAdClickListener));
                }
            } else {
                content.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same flow as the search header, but the query is also filtered by the given category.
     */
    public void initializeListAdHeader(ViewGroup content, String category, OnAdClickListener clickListener) {
        if (content != null) {
            ImageView imageView = (ImageView) content.findViewById(R.id.imageRecyclerViewAds);
            boolean hasAds = false;
            Cursor cursor = getAdListHeaderData(category);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hasAds = true;
                    long id = -1;
                    int colIdx = cursor.getColumnIndex("_id");
                    if (colIdx != -1)
                        id = cursor.getLong(colIdx);
                    IdData tags = IdData.fromCursor(cursor);
                    Uri imageUri = getAdPromotionImageUri(id, null, "listheader", "normal");
                    ImageLoader.with(getContext())
                            .load(imageUri)
                            .placeholder(R.drawable.default_img_large)
                            .into(imageView);
                    imageView.setTag(tags);
                }

                cursor.close();
            }

            if (hasAds) {
                content.setVisibility(View.VISIBLE);
                if (clickListener != null) {
                    imageView.setOnClickListener(new AdViewClickListener(clickListener));
                } else {
                    imageView.setOnClickListener(new AdViewClickListener(mDefaultAdClickListener));
                }
            } else {
                content.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Click path for the two header images. It reads the IdData tag, sends a tracking event, and
     * then forwards the click.
     */
    private class AdViewClickListener implements View.OnClickListener {
        private final OnAdClickListener mAdClickListener;
        public AdViewClickListener(OnAdClickListener clickListener) {
            mAdClickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            // Clicks on a view without a tag are ignored, and nothing is tracked.
            if (mAdClickListener != null) {
                if (v.getTag() != null) {
                    IdData tags = (IdData) v.getTag();
                    TrackingManager.send(getContext(),
                            TAG,
                            "Ads and promotion",
                            tags.type,
                            TrackingManager.ACTION_CLICK);

                    mAdClickListener.onAdClick(v, tags.id, tags.refId, tags.type, tags.categoryId);
                }
            }
        }
    }

    /**
     * Click path for slides. Unlike AdViewClickListener, it sends no tracking event and passes a
     * null view.
     */
    private class SliderClickListener implements BaseSliderView.OnSliderClickListener {
        private final OnAdClickListener mAdClickListener;
        public SliderClickListener(OnAdClickListener clickListener) {
            mAdClickListener = clickListener;
        }

        @Override
        public void onSliderClick(BaseSliderView slider) {
            // Reads back the IdData that initializeAdBanner put under "data".
            IdData tags = slider.getBundle().getParcelable("data");
            mAdClickListener.onAdClick(null, tags.id, tags.refId, tags.type, tags.categoryId);
        }
    }

    /**
     * Fisher–Yates shuffle done in place. For example, with 3 elements, i=2 swaps slot 2 with a
     * random slot 0..2, then i=1 swaps slot 1 with slot 0 or 1. Arrays of length 0 or 1 are left
     * unchanged.
     */
    private void shuffleArray(int[] array)
    {
        Random rnd = new Random();
        for (int i = array.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            int a = array[index];
            array[index] = array[i];
            array[i] = a;
        }
    }

    /**
     * Returns null unless the id is positive and promotionType is non-empty. A null URI makes the
     * banner skip the row.
     */
    public Uri getAdPromotionImageUri(long id, String categoryType, String promotionType, String size) {
        Uri uri = null;
        if (id > 0 && !TextUtils.isEmpty(promotionType)) {
            Uri.Builder builder = Uri.parse(Constants.HTTP_SERVICE_URL).buildUpon();
            builder.appendQueryParameter("sig", Common.getPackageSignature(getContext()));
            builder.appendQueryParameter("q", "image");
            builder.appendQueryParameter("type", "promotion");
            // size is checked only for null, while categoryType is checked for empty too. An empty
            // size string is still appended.
            if (size != null) {
                builder.appendQueryParameter("size", size);
            }
            if (!TextUtils.isEmpty(categoryType)) {
                builder.appendQueryParameter("subtype", categoryType);
            }
            builder.appendQueryParameter("promotype", promotionType);
            builder.appendQueryParameter("refid", String.valueOf(id));

            uri = builder.build();
        }

        return uri;
    }

    /**
     * Adds an active-window condition to any selection. The window requires startdate to be before
     * the current time in milliseconds and expireddate to be after it. The current time is written
     * into the SQL text rather than passed as an argument.
     */
    public Cursor getAdPromotionData(String selection, String[] selectionArgs) {
        Uri queryUri = DataContents.getAnyUri("Promotion");
        long current = Calendar.getInstance().getTimeInMillis();
        // With an empty selection only the window is used. Otherwise the window is joined to it
        // with AND. For example, a banner query becomes the promotetype test AND (startdate < now
        // AND expireddate > now).
        selection = TextUtils.isEmpty(selection) ?
                " (`promotion`.`startdate` < " + current + " AND `promotion`.`expireddate` > " + current + ")"
                : (selection + " AND (`promotion`.`startdate` < " + current + " AND `promotion`.`expireddate` > " + current + ")");
        Cursor cursor = getContext().getContentResolver().query(queryUri, null,
                selection,
                selectionArgs,
                null);

        return cursor;
    }

    /**
     * The banner, search and list header queries differ only in the promotetype value, and the
     * list header query also matches a type.
     */
    public Cursor getAdBannerData() {
        return getAdPromotionData("`promotion`.`promotetype` IS 'banner'", null);
    }

    public Cursor getAdSearchHeaderData() {
        return getAdPromotionData("`promotion`.`promotetype` IS 'search'", null);
    }

    /**
     * The category is bound as an argument. String.valueOf turns a null category into the text
     * "null" instead of passing null.
     */
    public Cursor getAdListHeaderData(String category) {
        return getAdPromotionData("`promotion`.`promotetype` IS 'listheader' AND `promotion`.`type` IS ?",
                new String[] { String.valueOf(category) });
    }

    /**
     * The promotion ids carried with a view tag or slide bundle to the click listeners.
     */
    static class IdData implements Parcelable {
        public long id;
        public long refId;
        public String type;
        public long categoryId;

        /**
         * Reads the cursor's current row and returns null for a null cursor. A missing column
         * leaves 0, or null for type.
         */
        static IdData fromCursor(Cursor cursor) {
            IdData data;
            if (cursor == null) {
                data = null;
            } else {
                data = new IdData();
                int colIdx = cursor.getColumnIndex("_id");
                if (colIdx != -1) {
                    data.id = cursor.getLong(colIdx);
                }

                colIdx = cursor.getColumnIndex("refrenceid");
                if (colIdx != -1) {
                    data.refId = cursor.getLong(colIdx);
                }

                colIdx = cursor.getColumnIndex("type");
                if (colIdx != -1) {
                    data.type = cursor.getString(colIdx);
                }

                colIdx = cursor.getColumnIndex("categoryid");
                if (colIdx != -1) {
                    data.categoryId = cursor.getLong(colIdx);
                }
            }

            return data;
        }

        public IdData() { }

        /**
         * Reads the fields in the same order that writeToParcel writes them: id, refId, type,
         * categoryId. Changing one order without the other mixes up the fields.
         */
        public IdData(Parcel source) {
            id = source.readLong();
            refId = source.readLong();
            type = source.readString();
            categoryId = source.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Each field is written in the order the Parcel constructor reads it.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(refId);
            dest.writeString(type);
            dest.writeLong(categoryId);
        }

        public static final Parcelable.Creator<IdData> CREATOR
                = new Parcelable.Creator<IdData>() {

            public IdData createFromParcel(Parcel in) {
                return new IdData(in);
            }

            public IdData[] newArray(int size) {
                return new IdData[size];
            }
        };

        /**
         * type is concatenated without quotes, so the result is JSON-shaped text for logs, not
         * always valid JSON.
         */
        @Override
        public String toString() {
            String str = "{"
                    + "\"IDData\": {"
                    + "\"ID\": " + id
                    + ",\"RefID\": " + refId
                    + ",\"Type\": " + type
                    + ",\"CategoryID\": " + categoryId
                    + "}"
                    + "}";
            return str;
        }
    }
}
