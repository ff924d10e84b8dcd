/*
 * WebView client that decides, for each navigation, whether the WebView loads the URL itself,
 * passes it to another app, or has it loaded explicitly. Both overrides, the String one and the
 * API 24 WebResourceRequest one, apply the same three-way check, so a change to one should be
 * mirrored in the other.
 */
package com.fentenix.fiboforexdrive.accounts;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PaymentWebViewClient extends WebViewClient {
    public PaymentWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A valid URL whose host ends in "opendemoaccount" returns false, leaving the WebView to
        // load it normally.
        if (URLUtil.isValidUrl(url) && Uri.parse(url).getHost() != null
                && Uri.parse(url).getHost().endsWith("opendemoaccount")) {
            return false;
        }

        // indexOf equal to 0 is a prefix test; URLs starting with these schemes are opened as
        // ACTION_VIEW intents by another app.
        if (url.indexOf("enum:payment") == 0
                || url.indexOf("qiwi://order") == 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // With no installed app for the scheme, the page stays as it is.
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Any other URL is loaded into the same view, and true marks the navigation as already
            // handled.
            view.loadUrl(url);
        }
        return true;
    }

    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request's Uri is turned into a string so the checks below match the String variant.
        String href = request.getUrl().toString();
        if (URLUtil.isValidUrl(href) && Uri.parse(href).getHost() != null
                && Uri.parse(href).getHost().endsWith("opendemoaccount")) {
            return false;
        }

        if (href.indexOf("enum:payment") == 0
                || href.indexOf("qiwi://order") == 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            view.loadUrl(href);
        }
        return true;
    }
}
