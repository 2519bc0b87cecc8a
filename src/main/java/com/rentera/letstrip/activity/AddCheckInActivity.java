/*
 * Collects a check-in from the signed-in user (name and avatar, a place chosen in
 * ChangeLocationFragment, a remark and picked images) and saves it through the content resolver.
 * onCreate builds the views and opens the location dialog at once. Accepting that dialog stores
 * the chosen ContentValues as the location label's tag, which performAccept reads back.
 * performAccept inserts one check-in row, bulk-inserts one user-image row per gallery image linked
 * to the new row's id, then either posts to Facebook or finishes; every Facebook callback ends in
 * performFinish. GalleryPagerAdapter owns the picked images and calls onImageChanged to show or
 * hide the gallery frame.
 */
package com.rentera.letstrip.activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.google.android.gms.maps.model.LatLng;
import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.fragment.ChangeLocationFragment;
import com.rentera.letstrip.helper.AvatarImageManager;
import com.rentera.letstrip.helper.FacebookManager;
import com.rentera.letstrip.helper.ImageLoader;
import com.rentera.letstrip.helper.PickImageManager;
import com.s16.app.ViewsViewPagerAdapter;
import com.s16.widget.AnchorToast;
import com.s16.widget.CheckableImageButton;
import com.s16.widget.CircleImageView;
import com.s16.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class AddCheckInActivity extends AppCompatActivity {
    protected static final String TAG = AddCheckInActivity.class.getSimpleName();

    /**
     * Besides showing the place name, mTextCheckInLocation's tag holds the accepted location's
     * ContentValues; no tag means no place was chosen.
     */
    private TextView mUserName, mTextCheckInLocation;
    private EditText mTextCheckInRemark;
    private ViewGroup mFrameFriends;
    private ViewGroup mFrameImages;
    private FlowLayout mFrameFriendsAdded;
    private ViewPager mViewPagerImages;
    private CheckableImageButton mActionShareFacebook;

    /**
     * Its list is the one performAccept reads when saving image rows, so removals in the pager
     * change what gets saved.
     */
    private GalleryPagerAdapter mGalleryPagerAdapter;
    /**
     * Both managers depend on onActivityResult below to receive the results of the activities they
     * start.
     */
    private PickImageManager mPickImageManager;
    private FacebookManager mFacebookManager;

    /**
     * Long-press shows the button's content description as a toast anchored to the button. It
     * returns true, so the long click is consumed and no click follows.
     */
    private View.OnLongClickListener mToolsLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            CharSequence desc = v.getContentDescription();

            if (!TextUtils.isEmpty(desc)) {
                AnchorToast.show(getContext(), desc, v);
            }

            return true;
        }
    };


    /**
     * Returns the activity itself, so anonymous listeners and the inner adapter can get a Context
     * without qualifying this.
     */
    protected Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_check_in);

        // custom support toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // remove action title by default
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // enable back previous activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init Pick Image Manager
        mPickImageManager = new PickImageManager(this);

        // init Facebook Manager
        mFacebookManager = new FacebookManager(this);

        // get profile
        CircleImageView mImageAvatar = (CircleImageView) findViewById(R.id.imageProfilesAvatar);
        Uri mImageAvatarUri = AvatarImageManager.getInstance(getContext()).getAvatarImageUri();
        // The same default_avatar drawable serves as placeholder while loading and as the image on
        // load failure.
        ImageLoader.with(getContext()).load(mImageAvatarUri).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).dontAnimate().into(mImageAvatar);
        // get user profile
        Bundle mProfile = Common.getCurrentLogin(getContext());
        // show name
        mUserName = (TextView) findViewById(R.id.textCheckInName);
        mUserName.setText(mProfile.getString("name"));

        // location
        View mActionEditLocation = findViewById(R.id.actionEditLocation);
        mActionEditLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performEditLocation(v);
            }
        });

        // location data
        mTextCheckInLocation = (TextView) findViewById(R.id.textCheckInLocation);

        // remark
        mTextCheckInRemark = (EditText) findViewById(R.id.textCheckinRemark);

        // accept
        View mActionAccept = findViewById(R.id.actionAccept);
        mActionAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAccept(v);
            }
        });

        // cancel
        View mActionCancel = findViewById(R.id.actionCancel);
        mActionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCancel(v);
            }
        });



        // Add friends

        mFrameFriends = (ViewGroup) findViewById(R.id.frameFriends);
        mFrameFriendsAdded = (FlowLayout) findViewById(R.id.frameFriendsAdded);
        // The friends area starts hidden.
        mFrameFriends.setVisibility(View.GONE);

        // Add images

        mFrameImages = (ViewGroup) findViewById(R.id.frameImages);
        mViewPagerImages = (ViewPager) findViewById(R.id.viewPagerImages);
        // The gallery frame starts hidden; onImageChanged makes it visible once the adapter holds
        // at least one image.
        mFrameImages.setVisibility(View.GONE);
        // A null array starts the adapter with an empty list.
        mGalleryPagerAdapter = new GalleryPagerAdapter(getContext(), null);
        mViewPagerImages.setAdapter(mGalleryPagerAdapter);

        ImageButton mActionAddImage = (ImageButton) findViewById(R.id.actionAddImage);
        // Long-press shows the content description via mToolsLongClick, while a plain click still
        // runs the action.
        mActionAddImage.setLongClickable(true);
        mActionAddImage.setOnLongClickListener(mToolsLongClick);
        mActionAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAddImages(v);
            }
        });

        ImageButton mActionAddFriends = (ImageButton) findViewById(R.id.actionAddFriends);
        mActionAddFriends.setLongClickable(true);
        mActionAddFriends.setOnLongClickListener(mToolsLongClick);
        mActionAddFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAddFriends(v);
            }
        });


        // Share to Facebook
        mActionShareFacebook = (CheckableImageButton) findViewById(R.id.actionShareFacebook);
        // The share button gets only a long-press listener; its checked state is read in
        // performAccept to decide whether to post.
        mActionShareFacebook.setLongClickable(true);
        mActionShareFacebook.setOnLongClickListener(mToolsLongClick);


        // show default location
        performEditLocation(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating keeps an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bResult;

        // The toolbar up arrow is handled as a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            bResult = true;
        }
        else {
            bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // handle picked image result
        mPickImageManager.onActivityResult(requestCode, resultCode, data);

        // handle facebook result
        mFacebookManager.onActivityResult(requestCode, resultCode, data);

        // call super at the end
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Builds a new dialog on each call; the view argument is unused, so the null passed from
     * onCreate behaves like a click. On accept with non-null data the label shows the translated
     * title and keeps the raw values in its tag before the dialog is dismissed; null data leaves
     * the dialog open.
     */
    private void performEditLocation(View v) {
        ChangeLocationFragment mLocationFragment = new ChangeLocationFragment();
        mLocationFragment.setOnAcceptListener(new ChangeLocationFragment.OnAcceptListener() {
            @Override
            public void onAccept(Dialog sender, ContentValues data) {
                if (data != null) {
                    mTextCheckInLocation.setText(Common.getTranslatedText(getContext(), data.getAsString("title")));
                    mTextCheckInLocation.setTag(data);
                    // close dialog
                    sender.dismiss();
                }
            }
        });
        mLocationFragment.show(getSupportFragmentManager(), "ChangeLocationFragment");
    }

    private void performAddImages(View v) {
        // select image from gallery
        mPickImageManager.startPickImage(5, new PickImageManager.OnPickImageListener() {
            @Override
            public void onPickImageSuccess(PickImageManager sender, Uri... imageUri) {
                onImagePicked(imageUri);
            }
        });
    }

    private void performAddFriends(View v) {
        if (mFrameFriendsAdded != null) {
        }
    }

    private void performCancel(View v) {

       onBackPressed();

    }

    /**
     * Saves nothing when there is no login bundle. Otherwise the check-in row is written first,
     * because its new id is the refrenceid of every image row.
     */
    private void performAccept(View v) {

        Bundle mProfile = Common.getCurrentLogin(getContext());
        if (mProfile != null) {
            long mProfileId = mProfile.getLong("id");
            ContentValues mValues = new ContentValues();
            mValues.put("userid", mProfileId);

            // Both stay -1 when no place was accepted; these are the values stored and later
            // passed to performShare.
            double mLat = -1, mLng = -1;
            String mRemark = mTextCheckInRemark.getText().toString();
            String mLocationName = mTextCheckInLocation.getText().toString();

            // Only the location dialog's accept sets this tag, so its presence means the user
            // chose a place.
            if(mTextCheckInLocation.getTag() != null && mTextCheckInLocation.getTag() instanceof ContentValues) {
                ContentValues mData = (ContentValues) mTextCheckInLocation.getTag();
                // The label shows the title converted for the language; the service's own is stored.
                mLocationName = mData.getAsString("title");
                // latitude and longitude values
                mLat = mData.getAsDouble("latitude");
                mLng = mData.getAsDouble("longitude");
                mValues.put("type", mData.getAsString("type"));
                mValues.put("latitude", mData.getAsDouble("latitude"));
                mValues.put("longitude", mData.getAsDouble("longitude"));
                // Links the check-in to the chosen item, whose own id the dialog tags as _id.
                mValues.put("refrenceid", mData.getAsLong("_id"));
            }
            else {
                // no location selected, use default values
                mValues.put("type", "");
                mValues.put("latitude", mLat);
                mValues.put("longitude", mLng);
                mValues.put("refrenceid", -1);
            }

            // With a chosen place this is its raw title; without one it is the label text exactly
            // as shown.
            mValues.put("title", mLocationName);
            mValues.put("statustext", mRemark);
            // The timestamp is in milliseconds since the epoch.
            mValues.put("updated_date", System.currentTimeMillis());


            // add new check-in
            Uri mCheckInUri = DataContents.TABLE_CHECKIN.getUri();
            // insert returns the new row's URI, or null; on null no images are saved and the
            // screen stays open.
            Uri mResult = getContext().getContentResolver().insert(mCheckInUri, mValues);

            if (mResult != null) {
                // get checkin id here
                long mRefId = ContentUris.parseId(mResult);

                // add user images
                List<Uri> mImages = mGalleryPagerAdapter.getData();
                if (mImages != null && mImages.size() > 0) {
                    mCheckInUri = DataContents.TABLE_USER_IMAGES.getUri();
                    // One ContentValues per image. All share the user, title, remark and check-in
                    // id, while each calls currentTimeMillis on its own for its timestamp.
                    ContentValues mImageValueList[] = new ContentValues[mImages.size()];

                    Uri mItem = null;
                    for (int i = 0; i < mImages.size(); i++) {
                        mItem = mImages.get(i);
                        mImageValueList[i] = new ContentValues();
                        mImageValueList[i].put("userid", mProfileId);
                        mImageValueList[i].put("title", mLocationName);
                        mImageValueList[i].put("description", mRemark);
                        mImageValueList[i].put("refrenceid", mRefId);
                        mImageValueList[i].put("imageurl", mItem.toString());
                        mImageValueList[i].put("type", "checkin");
                        mImageValueList[i].put("updated_date", System.currentTimeMillis());
                    }
                    // insert image
                    int mResultImage = getContext().getContentResolver().bulkInsert(mCheckInUri, mImageValueList);
                    if(mResultImage == mImageValueList.length) {
                    }
                }


                // post on facebook if it is checked
                if (mActionShareFacebook.isChecked()) {
                    performShare(mProfileId, mLocationName, mRemark, mLat, mLng, mImages);
                }
                else {
                    performFinish();
                }

            }
        }

    }

    /**
     * The confirmation message is shown before finish() closes the screen.
     */
    private void performFinish() {

        // this is last step so finish now
        Common.showMessage(getContext(), R.string.message_checkin_added);

        // finally, close page
        finish();
    }

    /**
     * A null or empty selection clears the gallery rather than keeping the previous images.
     */
    private void onImagePicked(Uri... imageUri) {

        // replace gallery data with picked images
        if (imageUri != null && imageUri.length > 0) {
            mGalleryPagerAdapter.changeData(imageUri);
        }
        else {
            mGalleryPagerAdapter.changeData(null);
        }

        // refresh gallery visibility
        onImageChanged(null);

    }

    /**
     * The argument is ignored; visibility depends only on the adapter's count, so callers pass the
     * removed uri or null.
     */
    private void onImageChanged(Uri uri) {

        // show / hide images gallery
        mFrameImages.setVisibility(mGalleryPagerAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }


    /**
     * The post uses only the place name, remark and coordinates. When no place was accepted, lat
     * and lng are both -1, so the point posted is (-1, -1).
     */
    private void performShare(long userId, String locationName, String remark, double lat, double lng, List<Uri> images) {

        // latitude and longitude
        LatLng mLocation = new LatLng(lat, lng);

        // post
        mFacebookManager.newCheckInRequest(locationName, remark, mLocation, new FacebookManager.FacebookGraphCallback() {
            @Override
            public void onSuccess(GraphResponse response) {
                performFinish();
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                // The check-in is already saved, so the screen ends as on success.
                performFinish();
            }

            @Override
            public void onCancel() {
                performFinish();
            }
        });

    }

    /**
     * Pager adapter over the picked image URIs. Each page is a thumbnail with a delete button, and
     * changes to the list are reported back to the activity through onImageChanged to update
     * gallery visibility.
     */
    protected class GalleryPagerAdapter extends ViewsViewPagerAdapter {

        // data
        private List<Uri> mList = new ArrayList<>();

        // remove image click listener
        private View.OnClickListener mRemoveImageClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is the page position stored in getView; the image at that index is
                // removed.
                if (v.getTag() != null) {
                    int mPosition = (Integer) v.getTag();
                    remove(mPosition);
                }

            }
        };

        /**
         * Null entries in the array are skipped, so the list never holds a null URI.
         */
        public GalleryPagerAdapter(Context context, Uri[] list) {
            super(context);

            // add to list
            if (list != null && list.length > 0) {
                for(Uri uri : list) {
                    if (uri != null) {
                        mList.add(uri);
                    }
                }
            }
        }

        @Override
        public View getView(LayoutInflater inflater, ViewGroup container, int position) {

            // check list
            if (mList == null) {
                return null;
            }

            // get uri
            Uri mUri = mList.get(position);

            // create view
            ViewGroup mFrame = (ViewGroup) inflater.inflate(R.layout.list_item_checkin_gallery, container, false);

            // display main image
            ImageView mImageItem = (ImageView) mFrame.findViewById(R.id.imageItem);
            // CENTER_INSIDE scales the image down to fit the thumbnail without cropping.
            mImageItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            Log.i(AddCheckInActivity.TAG, "uri=" + mUri);
            ImageLoader.with(getContext()).load(mUri).placeholder(R.drawable.default_img_small).error(R.drawable.default_error).into(mImageItem);

            // remove image from selection
            View mIcon = mFrame.findViewById(R.id.actionDelete);
            // The position is stored on the delete button so mRemoveImageClick knows which entry
            // to remove.
            mIcon.setTag(position);
            mIcon.setOnClickListener(mRemoveImageClick);

            return mFrame;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 0.3 of the pager width, so about three thumbnails fit side by side
            // (3 × 0.3 = 0.9).
            return 0.3f;
        }

        /**
         * Replaces the contents and drops nulls. It does not call onImageChanged itself, which is
         * why onImagePicked calls it afterwards.
         */
        public void changeData(Uri[] list) {

            // clear
            mList.clear();

            // add to list
            if (list != null) {
                for(Uri uri : list) {
                    if (uri != null) {
                        mList.add(uri);
                    }
                }
            }

            // refresh
            notifyDataSetChanged();

        }

        public Uri getItemData(int position) {
            return mList != null ? mList.get(position) : null;
        }

        /**
         * Returns the adapter's own list, not a copy.
         */
        public List<Uri> getData() {
            return mList;
        }

        /**
         * location must be a valid index into the list. After removal the pager is refreshed, and
         * onImageChanged hides the gallery once the last image is gone.
         */
        public Uri remove(int location) {

            // default result
            Uri mResult = null;

            // get data
            if (mList != null) {
                mResult = mList.remove(location);
                // refresh
                notifyDataSetChanged();
                // check list
                onImageChanged(mResult);
            }

            return mResult;
        }

        /**
         * Empties the list, refreshes the pager and, through onImageChanged, hides the gallery
         * frame.
         */
        public void clear() {

            // check list
            if (mList != null) {
                // clear list
                mList.clear();
                // refresh
                notifyDataSetChanged();
                // check list
                onImageChanged(null);
            }

        }

    }

}
