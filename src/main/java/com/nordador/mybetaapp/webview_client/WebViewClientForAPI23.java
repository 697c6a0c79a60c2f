/*
 * Client for Marshmallow devices. It passes each URL-loading decision, through the string-URL form
 * of shouldOverrideUrlLoading, to the callback and returns its answer.
 */
package com.nordador.mybetaapp.webview_client;

import android.webkit.WebView;

class WebViewClientForAPI23 extends BaseWebViewClientForAPI23And24 {

    WebViewClientForAPI23(String tag, WebViewClientCallback callback) {
        super(tag, callback);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return callback.shouldOverrideUrlLoading(view, url);
    }

}
