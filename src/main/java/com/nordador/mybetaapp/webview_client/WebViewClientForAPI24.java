/*
 * Client for Nougat and newer. It overrides the request-based shouldOverrideUrlLoading and turns
 * the request's URL into a string, so the same callback decides whether loading is overridden.
 */
package com.nordador.mybetaapp.webview_client;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

class WebViewClientForAPI24 extends BaseWebViewClientForAPI23And24 {

    WebViewClientForAPI24(String tag, WebViewClientCallback callback) {
        super(tag, callback);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return callback.shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

}
