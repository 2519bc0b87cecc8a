/*
 * Shows one place as a card. It queries that place's row by id to set the title, loads the place's
 * small photo, and tags the root view with the id, category type and category id. A click listener
 * passed in through setOnClickListener is attached only when the view is created.
 */
package com.rentera.letstrip.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataUtils;
import com.rentera.letstrip.helper.ImageLoader;
import com.rentera.letstrip.helper.PhotoManager;

public class NearestPlaceFragment extends Fragment {
    protected static final String TAG = NearestPlaceFragment.class.getSimpleName();

    private View.OnClickListener mClickListener;

    public NearestPlaceFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_nearest_place, container, false);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageItem);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textItem);

        final String categoryType = getArgsCategoryType();
        // The table name is the lowercased category type, and the id is bound as an argument: for
        // type "place" this gives "`place`.`_id` IS ?".
        String selection = "`" + categoryType.toLowerCase() + "`.`_id` IS ?";
        // A null sort order is passed because only the first row is read.
        final Cursor cursor = DataUtils.getPlaces(getContext(), categoryType, getArgsCategoryId(), selection, new String[] {String.valueOf(getArgsId())}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index;

                index = cursor.getColumnIndex("title");
                // getColumnIndex returns -1 when the column is absent, and then the layout's own
                // title text stays.
                if (index > -1) {
                    textTitle.setText(Common.getTranslatedText(getContext(), cursor.getString(index)));
                }
            }
            // Closed whether or not a row was found.
            cursor.close();
        }

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The photo is looked up by place id and category type in the "small" size, and the
        // placeholder shows until it loads.
        Uri imageUri = PhotoManager.getInstance(getContext()).getPhotoUri(getArgsId(), categoryType, null, "small");
        ImageLoader
                .with(getContext())
                .load(imageUri)
                .placeholder(R.drawable.default_img_small)
                .into(imageView);

        // A click listener reads "id", "categoryType" and "categoryId" back from this bundle.
        Bundle tag = new Bundle();
        tag.putLong("id", getArgsId());
        tag.putString("categoryType", categoryType);
        tag.putLong("categoryId", getArgsCategoryId());
        rootView.setTag(tag);

        // A listener set after this point does not reach a view that already exists.
        if (mClickListener != null) {
            rootView.setOnClickListener(mClickListener);
        }

        return rootView;
    }

    protected long getArgsId() {
        // 0 when there are no arguments or no "id" key.
        return (getArguments() != null ? getArguments().getLong("id", 0) : 0);
    }

    /**
     * Lowercased so that table names built from it match; "" when it is absent.
     */
    protected String getArgsCategoryType() {
        if (getArguments() != null) {
            final String value = getArguments().getString("categoryType");
            if (value != null) {
                return value.toLowerCase();
            }
        }
        return "";
    }

    protected long getArgsCategoryId() {
        // Defaults to 1 both without arguments and without the key.
        return (getArguments() != null ? getArguments().getLong("categoryId", 1) : 1);
    }

    /**
     * Only stored here; onCreateView attaches it to the root view.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        mClickListener = clickListener;
    }

}
