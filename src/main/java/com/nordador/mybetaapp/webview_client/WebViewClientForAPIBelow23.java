/*
 * Client for releases before Marshmallow. URL-loading decisions go to the callback through the
 * string form, and load errors arrive through the older code-and-description form of
 * onReceivedError.
 */
package com.nordador.mybetaapp.webview_client;

import android.webkit.WebView;

import com.nordador.mybetaapp.log.Logger;

class WebViewClientForAPIBelow23 extends BaseWebViewClient {

    WebViewClientForAPIBelow23(String tag, WebViewClientCallback callback) {
        super(tag, callback);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return callback.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only the code and description are logged. The failing URL is not logged, and the
        // superclass method is not called.
        Logger.d(tag, "onReceivedError: " + errorCode + ": " + description);
    }

}
