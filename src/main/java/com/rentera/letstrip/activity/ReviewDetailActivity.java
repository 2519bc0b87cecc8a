/*
 * Shows one cached review by asking ReviewDataManager for the cached cursor of the item's reviews.
 * It then takes the row of the review id from getIdPosition and binds that row into the layout's
 * review view. The cursor is closed as soon as that one row is bound.
 */
package com.rentera.letstrip.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.rentera.letstrip.R;
import com.rentera.letstrip.helper.ReviewDataManager;

/**
 * One cached review (extras "categoryType", "typeId", "id").
 */
public class ReviewDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_review_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String type = getIntent().getStringExtra("categoryType");
        // Either id is -1 when its extra is absent.
        long typeId = getIntent().getLongExtra("typeId", -1);
        long reviewId = getIntent().getLongExtra("id", -1);

        ReviewDataManager manager = new ReviewDataManager(this);
        Cursor cursor = manager.getCachedCursor(type, typeId);
        // A null cursor leaves the review view as the layout defines it.
        if (cursor != null) {
            // No type: the shown review is not clickable.
            manager.bindItemView((ViewGroup) findViewById(R.id.layoutReviewItem), cursor,
                    manager.getIdPosition(reviewId), null, typeId);
            cursor.close();
        }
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
