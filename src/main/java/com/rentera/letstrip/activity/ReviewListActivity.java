/*
 * Lists the cached reviews of one item in a ListView whose adapter reads rows straight from a
 * single cursor. The cursor is fetched once in onCreate and closed in onDestroy. A null cursor
 * counts as zero rows, so the empty view shows. Each row is filled by the manager from its cursor
 * position together with the item's type and id.
 */
package com.rentera.letstrip.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.rentera.letstrip.R;
import com.rentera.letstrip.helper.ReviewDataManager;

/**
 * All cached reviews of an item (extras "categoryType", "typeId"); a row opens ReviewDetailActivity.
 */
public class ReviewListActivity extends AppCompatActivity {

    /**
     * Read by the adapter on every getCount and getView, so it must stay open for as long as the
     * list is shown.
     */
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_review_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.caption_review_list);

        final String type = getIntent().getStringExtra("categoryType");
        final long typeId = getIntent().getLongExtra("typeId", -1);
        final ReviewDataManager manager = new ReviewDataManager(this);
        mCursor = manager.getCachedCursor(type, typeId);

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mCursor != null ? mCursor.getCount() : 0;
            }

            @Override
            public Object getItem(int position) {
                // Item and id are both the position, since rows are addressed by cursor position
                // rather than by objects or stable ids.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only a fresh row is inflated; a recycled row is bound again in place.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.layout_review_item, parent, false);
                }
                // Binding also makes the row clickable: it opens the review's detail.
                manager.bindItemView((ViewGroup) convertView, mCursor, position, type, typeId);
                return convertView;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Null when getCachedCursor returned no cursor.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
