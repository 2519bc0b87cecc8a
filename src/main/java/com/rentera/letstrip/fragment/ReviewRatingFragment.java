/*
 * Shows a dialog that writes or edits a review of one item. It is prefilled from the "rate" and
 * "reviewText" arguments. On submit, the rating and text are checked, packed into ContentValues,
 * and sent on a background UserReviewTask that inserts them through the content resolver at the
 * remote "saveReview" URI. A returned review id shows a success message, tells the host activity
 * to reload and dismisses the dialog. The host activity must implement
 * NotifyDataSetChangedListener. Any other result shows a failure message and leaves the dialog
 * open. mReviewTask holds the running task so that onDestroy can cancel it.
 */
package com.rentera.letstrip.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.app.NotifyDataSetChangedListener;
import com.rentera.letstrip.data.RemoteProvider;
import com.rentera.letstrip.helper.TrackingManager;

public class ReviewRatingFragment extends DialogFragment implements RatingBar.OnRatingBarChangeListener {
    protected static final String TAG = ReviewRatingFragment.class.getSimpleName();

    private RatingBar mRatingBarReview;
    private EditText mTextDescription;
    private TextView mTextRateDescription;

    private UserReviewTask mReviewTask;

    public ReviewRatingFragment() {
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog_NoTitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets its content, which is why it happens here
        // and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_review_rating, container);

        mTextRateDescription = (TextView) rootView.findViewById(R.id.textRateDescription);
        mRatingBarReview = (RatingBar) rootView.findViewById(R.id.ratingBarReview);
        mRatingBarReview.setOnRatingBarChangeListener(this);
        // The listener and the description view are set up first, so this preset rating can also
        // fill the description text.
        mRatingBarReview.setProgress(getArgsReviewRate());

        mTextDescription = (EditText) rootView.findViewById(R.id.editTextDescription);
        mTextDescription.setText(getArgsReviewText());

        View actionSubmit = rootView.findViewById(R.id.actionSubmit);
        actionSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSubmit(v);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // A submit still running when the dialog goes reports to no screen: onCancelled runs in
        // place of onPostExecute.
        if (mReviewTask != null) {
            mReviewTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
        if (mTextRateDescription != null) {
            // The rating is truncated to index the reviewRating array: 3.5 stars picks entry 3.
            // The array therefore needs an entry for every whole rating from 0 up to the star
            // count.
            int rate = (int) rating;

            final String[] descriptions = getContext().getResources().getStringArray(R.array.reviewRating);
            mTextRateDescription.setText(descriptions[rate]);
        }
    }

    protected String getArgsCategoryType() {
        if (getArguments() != null) {
            final String value = getArguments().getString("categoryType");
            if (value != null) {
                return value.toLowerCase();
            }
        }
        return "";
    }

    protected int getArgsReviewRate() {
        // 0 when absent, which leaves the bar empty.
        return (getArguments() != null ? getArguments().getInt("rate") : 0);
    }

    protected String getArgsReviewText() {
        return (getArguments() != null ? getArguments().getString("reviewText") : "");
    }

    protected long getArgsId() {
        return (getArguments() != null ? getArguments().getLong("id", 0) : 0);
    }

    protected long getArgsReviewId() {
        // A value above 0 marks an edit of an existing review.
        return (getArguments() != null ? getArguments().getLong("reviewId") : 0);
    }

    private void performSubmit(View v) {
        int rate = (int) mRatingBarReview.getRating();
        String review = mTextDescription.getText().toString();

        String message = getResources().getString(R.string.message_is_blank);

        // Checks the rating before the text, so only one error is shown at a time.
        if (rate == 0) {
            mTextRateDescription.setError(message);

        } else if (TextUtils.isEmpty(review)) {
            mTextDescription.setError(message);

        } else {
            mTextRateDescription.setError(null);
            mTextDescription.setError(null);

            final Bundle user = Common.getCurrentLogin(getContext());
            // With no logged-in user, nothing is sent and no message appears.
            if (user != null) {
                showLoading(true);

                final long typeId = getArgsId();
                final String type = getArgsCategoryType().toLowerCase();

                final ContentValues values = new ContentValues();

                // The "id" is sent only when an existing review is being edited.
                if (getArgsReviewId() > 0) {
                    values.put("id", getArgsReviewId());
                }

                // The item key is the type plus "id", so type "place" sends "placeid".
                values.put(type + "id", typeId);
                // Becomes -1 when the login bundle has no id.
                values.put("userid", user.getLong("id", -1));
                values.put("rate", rate);
                values.put("reviewtext", review);

                // Kept so that onDestroy can cancel a submit that is still running.
                mReviewTask = new UserReviewTask(typeId, type);

                mReviewTask.execute(values);
            }
        }
    }

    private void performReviewSuccess(long reviewId) {
        Common.showMessage(getContext(), R.string.message_review_success);
        // Records a rate action for this category type.
        TrackingManager.send(getContext(), TAG, "Review and rating", getArgsCategoryType(), TrackingManager.ACTION_RATE);
        // The host reloads its reviews, so a second tap edits this review.
        ((NotifyDataSetChangedListener) getActivity()).notifyDataSetChanged();
        getDialog().dismiss();
    }

    private void performReviewFail() {
        Common.showMessage(getContext(), R.string.message_review_fail);
    }

    /**
     * Does nothing here; subclasses can override it to show progress.
     */
    protected void showLoading(boolean show) {

    }

    public class UserReviewTask extends AsyncTask<ContentValues, Void, Long> {

        private final long mTypeId;
        private final String mType;

        UserReviewTask(long typeId, String type) {
            mTypeId = typeId;
            mType = type;
        }

        @Override
        protected Long doInBackground(ContentValues... params) {
            final ContentValues values = params[0];

            // The type and the item id also go in the query string as "type" and "refid".
            Uri.Builder uriBuilder = RemoteProvider.getUriBuilder("saveReview")
                    .appendQueryParameter("type", mType.toLowerCase())
                    .appendQueryParameter("refid", String.valueOf(mTypeId));

            Uri saveReviewUri = uriBuilder.build();
            Log.i(TAG, "" + saveReviewUri);
            // This runs on the background thread. A null URI means nothing was saved, and the task
            // reports failure.
            Uri uri = getContext().getContentResolver().insert(saveReviewUri, values);
            Long reviewId = null;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }

            if (uri != null) {
                // The new review id is the last path segment, so ".../42" gives 42. Any value of
                // -1 or below is turned into null, which counts as failure.
                reviewId = Long.valueOf(uri.getLastPathSegment());
                if (reviewId == null
                        || reviewId <= -1) {
                    reviewId = null;
                }
            }

            return reviewId;
        }

        @Override
        protected void onPostExecute(final Long reviewId) {
            // Runs on the main thread; clearing the reference lets a later submit start a new
            // task.
            mReviewTask = null;
            showLoading(false);

            if (reviewId != null) {
                performReviewSuccess(reviewId);
            } else {
                performReviewFail();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled submit shows no message.
            mReviewTask = null;
            showLoading(false);
        }
    }
}
