/*
 * Loads the address in the "video" extra into a WebView with JavaScript on and a plain
 * WebChromeClient, under a toolbar with an up arrow. Back, from either the key or the home arrow,
 * closes the screen with the slide animation.
 */
package com.fentenix.fiboforexdrive.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

/**
 * Plays the video whose address comes in the "video" extra.
 */
public class YouTubeActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_you_tube);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.title_activity_video);

        WebView webView = (WebView) findViewById(R.id.web_view_video);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only a chrome client is set and no WebViewClient. Navigations started by the page are
        // therefore handed to the system to open elsewhere instead of loading here.
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(getIntent().getStringExtra("video"));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        AppUtils.overrideSlideAnimation(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Home goes through onBackPressed so it closes with the same slide animation as the
            // back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
