/*
 * Shows a payment page under a toolbar with an up arrow. It posts the "data" extra, as UTF-8
 * bytes, to the "url" extra in a WebView that has JavaScript on and a PaymentWebViewClient as its
 * client. Back, from either the key or the home arrow, closes the screen with the slide animation.
 */
package com.fentenix.fiboforexdrive.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.fentenix.fiboforexdrive.R;
import com.fentenix.fiboforexdrive.accounts.PaymentWebViewClient;
import com.fentenix.fiboforexdrive.helpers.AppUtils;

import java.nio.charset.StandardCharsets;

/**
 * The payment page: posts the "data" extra (a form body) to the "url" extra.
 */
public class WebViewActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.title_activity_deposit_account);

        WebView webView = (WebView) findViewById(R.id.web_view_payment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient());
        // Both extras must be present, since "data" is dereferenced directly for getBytes. postUrl
        // sends the bytes as the body of a POST.
        webView.postUrl(getIntent().getStringExtra("url"), getIntent().getStringExtra("data").getBytes(StandardCharsets.UTF_8));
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
            // Home goes through onBackPressed so the up arrow closes with the same slide animation
            // as the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
