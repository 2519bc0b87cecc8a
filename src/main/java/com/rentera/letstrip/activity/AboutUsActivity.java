/*
 * Shows a static about screen whose toolbar up arrow returns to the previous screen and whose
 * logo, review and social entries each open a fixed web address. onCreate attaches one click
 * listener per entry, and every listener funnels into openWeb, which hands the address to the
 * system as a view intent. onOptionsItemSelected turns the home item into a back press.
 */
package com.rentera.letstrip.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.rentera.letstrip.R;

public class AboutUsActivity extends AppCompatActivity {
    protected static final String TAG = AboutUsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is hidden so the toolbar carries only the up arrow over the layout's own
        // content.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.imageLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeb("https://www.travel-guide.example");
            }
        });

        findViewById(R.id.aboutUsPlayStoreReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeb("https://play.google.com/store/apps/details?id=com.rentera.letstrip");
            }
        });

        findViewById(R.id.aboutUsFacebookLike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeb("https://www.facebook.com/travelguidepage");
            }
        });

        findViewById(R.id.aboutUsTwitterFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeb("https://twitter.com/travelguidepage");
            }
        });

        findViewById(R.id.aboutUsGooglePlusFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeb("https://plus.google.com/+Travelguidepage/posts");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the options menu enabled but empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bResult;

        // The toolbar up arrow reports android.R.id.home; it is handled as a back press, so the
        // existing previous screen resumes instead of a parent being started anew.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            bResult = true;
        }
        else {
            bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

    private void openWeb(String url) {

        // Null or empty addresses are ignored; otherwise ACTION_VIEW lets the system choose the
        // browser or app that handles the address.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
