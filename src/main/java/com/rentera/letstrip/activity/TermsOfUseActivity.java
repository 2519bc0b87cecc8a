package com.rentera.letstrip.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.rentera.letstrip.Constants;

/**
 * Shows a local web page: the terms of use, or the page of the optional "url" extra
 * (with the optional "title" extra as title).
 */
public class TermsOfUseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = Constants.URL_TERMS_OF_USE;
        }
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(url);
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
