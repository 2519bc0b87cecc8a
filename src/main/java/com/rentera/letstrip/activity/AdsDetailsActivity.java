/*
 * Shows the details of one ad promotion, whose id arrives as the "id" intent extra. onCreate
 * fetches the row through AdPromotionManager via getData and reads its _id and promotetype. It
 * asks the manager for a "details" image URI and loads that image with ImageLoader. It then builds
 * the text from the HTML description plus a link for the web URL, reading each column only when it
 * is present. The cursor is closed after the first row is used.
 */
package com.rentera.letstrip.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentera.letstrip.R;
import com.rentera.letstrip.helper.AdPromotionManager;
import com.rentera.letstrip.helper.ImageLoader;

public class AdsDetailsActivity extends AppCompatActivity {

    protected static final String TAG = AdsDetailsActivity.class.getSimpleName();

    protected Context getContext() { return this; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imageAdDetails = findViewById(R.id.imageAdsDetails);
        TextView textAdDetailsDesc = findViewById(R.id.textAdsDetailsDesc);

        // getData selects the promotion whose _id equals the id extra; if no row matches,
        // moveToFirst fails and the views keep their layout defaults.
        Cursor cursor = getData();
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                String promoteType;
                // id falls back to -1 and promoteType to null when their columns are absent; both
                // are passed to the image lookup as they are.
                long id = -1;
                int colIdx = cursor.getColumnIndex("_id");

                if(colIdx != -1)
                    id = cursor.getLong(colIdx);

                promoteType = null;
                colIdx = cursor.getColumnIndex("promotetype");
                if(colIdx != -1)
                    promoteType = cursor.getString(colIdx);

                Uri imageUri = AdPromotionManager.getInstance(getContext()).getAdPromotionImageUri(
                        id,
                        this.getArgsCategoryType(),
                        promoteType,
                        "details"
                );

                // With no image URI the ImageView keeps what the layout gives it; otherwise the
                // large default image shows while loading and on error.
                if (imageUri != null) {
                    imageAdDetails.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageLoader.with(getContext())
                            .load(imageUri)
                            .placeholder(R.drawable.default_img_large)
                            .error(R.drawable.default_img_large)
                            .into(imageAdDetails);
                }

                // Description and link go into one builder so they share a single TextView, with
                // the description first.
                SpannableStringBuilder builder = new SpannableStringBuilder();

                colIdx = cursor.getColumnIndex("description");
                // Both checks are needed: getColumnIndex returns -1 for a missing column, and
                // isNull catches SQL NULL before getString is read.
                if(colIdx != -1  && !cursor.isNull(colIdx)) {
                    String description = cursor.getString(colIdx);
                    if (!TextUtils.isEmpty(description)) {
                        builder.append(Html.fromHtml(description));
                    }
                }

                colIdx = cursor.getColumnIndex("weburl");
                if(colIdx != -1 && !cursor.isNull(colIdx)) {
                    String weburl = cursor.getString(colIdx);
                    if (!TextUtils.isEmpty(weburl)) {
                        // The URL is HTML-escaped before being placed in markup, so characters
                        // such as & or a quote do not break the anchor. For example, "a&b" becomes
                        // "a&amp;b", which fromHtml turns back into "a&b".
                        String encodedUrl = TextUtils.htmlEncode(weburl);
                        String weburlTag = String.format("<br /><a href=\"%s\">%s</a>", encodedUrl, encodedUrl);
                        builder.append(Html.fromHtml(weburlTag));
                    }
                }

                textAdDetailsDesc.setText(builder);
                // LinkMovementMethod makes the anchor span respond to taps; without it the link
                // would be drawn but not clickable.
                textAdDetailsDesc.setMovementMethod(LinkMovementMethod.getInstance());
            }

            cursor.close();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Home acts as Back and the settings item opens SettingsActivity; any other item is passed to
     * the superclass.
     */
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
     * Defaults to 0 when the extra is missing, so the query then looks for _id 0.
     */
    protected long getArgsId() {
        return getIntent() != null ? getIntent().getLongExtra("id", 0) : 0;
    }

    /**
     * Returns the lowercased category type from the intent, or an empty string when the extra is
     * missing; it is passed to the image lookup.
     */
    protected String getArgsCategoryType() {
        if(getIntent() != null) {
            String value = getIntent().getStringExtra("categoryType");
            if(value != null)
                return value.toLowerCase();
        }
        return "";
    }

    private void performShowSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }


    /**
     * The _id column is qualified with the promotion table, and the id is bound as a string
     * argument built from getArgsId.
     */
    private Cursor getData() {
        String selection = "`promotion`.`_id` IS ?";
        return AdPromotionManager.getInstance(getContext()).getAdPromotionData(
                selection,
                new String[]{String.valueOf(getArgsId())}
        );
    }
}
