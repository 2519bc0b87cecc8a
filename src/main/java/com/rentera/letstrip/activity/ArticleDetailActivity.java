/*
 * Fills a detail screen from the RssItem parcelable that the launching intent carries in "item",
 * formatting the date with the long date format and rendering the description as HTML. Each field
 * is checked on its own. A missing date or description leaves that view as the layout defines it,
 * and a missing link hides the link view. With no item at all, nothing is filled, and the up arrow
 * still acts as back.
 */
package com.rentera.letstrip.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.s16.rss.RssItem;

/**
 * One RSS article (extra "item"): title, date, HTML description and link.
 */
public class ArticleDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_article_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RssItem item = getIntent().getParcelableExtra("item");
        if (item != null) {
            ((TextView) findViewById(R.id.textArticleTitle)).setText(item.getTitle());
            if (item.getPubDate() != null) {
                ((TextView) findViewById(R.id.textArticleDate))
                        .setText(Constants.DATE_FORMAT_LONG.format(item.getPubDate()));
            }
            if (item.getDescription() != null) {
                TextView textDescription = (TextView) findViewById(R.id.textArticleDescription);
                // Html.fromHtml turns the markup into styled text, and the LinkMovementMethod set
                // next is what lets its links be tapped rather than only drawn.
                textDescription.setText(Html.fromHtml(item.getDescription()));
                textDescription.setMovementMethod(LinkMovementMethod.getInstance());
            }
            TextView textLink = (TextView) findViewById(R.id.textArticleLink);
            if (item.getLink() != null) {
                textLink.setText(item.getLink());
            } else {
                // GONE rather than INVISIBLE, so the absent link takes no space in the layout.
                textLink.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate, and it pops this screen like the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
