package com.evvivo.nthbe.android.modules.connect.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps http(s) links of a help page in its WebView and hands other links (mail, store, ...) to
 * the system. kind names the page: 0 and 1 the local help page before and after its first load,
 * 2 the FAQ.
 */
public class LinkWebViewClient extends WebViewClient {

    protected final int kind;

    public LinkWebViewClient(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (RuntimeException ignored) {
            // no application takes this link
        }
        return true;
    }
}
