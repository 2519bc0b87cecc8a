/*
 * Shows a list of RSS articles. onCreate sets up a RecyclerView whose inner adapter starts with no
 * feed, asks RssManager to load the article feed URL using the app's data cache folder, and shows
 * a modal loading dialog. The completion listener swaps the feed into the adapter on the UI thread
 * and hides the dialog. Each bound row carries its RssItem as a tag, and tapping a row opens
 * ArticleDetailActivity with that item as the "item" extra.
 */
package com.rentera.letstrip.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.RecyclerViewHolder;
import com.s16.rss.RssFeed;
import com.s16.rss.RssItem;
import com.s16.rss.RssManager;

public class ArticleActivity extends AppCompatActivity {

    protected static final String TAG = ArticleActivity.class.getSimpleName();

    private ProgressDialog mProgressDialog;
    private ListAdapter mListAdapter;

    /**
     * One listener is shared by all rows; it reads the item from the clicked view's tag instead of
     * capturing a position.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performItemClick(v);
        }
    };

    /**
     * The loading dialog is hidden whether or not a feed arrived. A null feed leaves the current
     * list unchanged. Offline, RssManager reports from its own thread, so the views are updated
     * on the UI thread.
     */
    private RssManager.FeedLoadCompletedListener mFeedLoadListener = new RssManager.FeedLoadCompletedListener() {
        @Override
        public void onFeedLoadCompleted(final RssFeed feed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListAdapter != null && feed != null) {
                        Log.i(TAG, "Feed changed! Count = " + feed.getRssItemsCount());
                        mListAdapter.changeFeed(feed);
                    }
                    showLoading(false);
                }
            });
        }
    };

    protected Context getContext() { return this; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.caption_article_list);

        toolbar.setTitle(getText(R.string.caption_article_list));

        mListAdapter = new ListAdapter();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mListAdapter);

        // If starting the load throws, the stack trace is printed and onCreate returns before the
        // dialog is shown, which leaves the list empty.
        RssManager manager = RssManager.getInstance(this, Constants.getDataCacheFolder(this));
        try {
            manager.loadRssXml(Constants.HTTP_ARTICLE_URL, mFeedLoadListener);
        }
        catch(Exception e) {
            e.printStackTrace();
            return;
        }
        // The dialog is shown only once the load has started, and the completion listener
        // dismisses it.
        showLoading(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        else if (id == R.id.action_settings) {
            performShowSettings();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Views without a tag are ignored. The putExtra overload used here requires RssItem to be
     * Parcelable or Serializable.
     */
    private void performItemClick(View v) {
        if(v.getTag() != null) {
            RssItem item = (RssItem)v.getTag();
            Intent intent = new Intent(this, ArticleDetailActivity.class);
            intent.putExtra("item", item);
            startActivity(intent);
        }
    }

    private void performShowSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Creates the dialog on the first call as non-cancelable, so the user cannot dismiss it;
     * passing false dismisses it if it is showing.
     */
    protected void showLoading(boolean show) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(getText(R.string.message_loading));
            mProgressDialog.setCancelable(false);
        }

        if(show && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        else if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    /**
     * Holds at most one feed; getItemCount is zero until changeFeed supplies one.
     */
    private class ListAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
        private RssFeed mFeed;

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_article, parent, false);

            return new RecyclerViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            // The row root is cast to ViewGroup, so list_item_article's root must be one, with
            // text1 and text2 children.
            ViewGroup listItem = (ViewGroup)holder.getItemView();

            if(mFeed != null) {
                RssItem item = mFeed.getRssItemAt(position);
                if(item != null) {
                    TextView textTitle = listItem.findViewById(android.R.id.text1);
                    textTitle.setText(item.getTitle());

                    TextView textSubTitle = listItem.findViewById(android.R.id.text2);
                    // The publication date is shown in the shared long date format from Constants.
                    String dateStr = Constants.DATE_FORMAT_LONG.format(item.getPubDate());
                    textSubTitle.setText(dateStr);

                    // The tag is what performItemClick reads to know which article was tapped.
                    listItem.setTag(item);
                    listItem.setOnClickListener(mItemClick);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mFeed != null ? mFeed.getRssItemsCount() : 0;
        }

        /**
         * Replaces the whole feed; notifyDataSetChanged rebinds every row because the old and new
         * feeds are not compared.
         */
        public void changeFeed(RssFeed feed) {
            mFeed = feed;
            notifyDataSetChanged();
        }
    }
}
