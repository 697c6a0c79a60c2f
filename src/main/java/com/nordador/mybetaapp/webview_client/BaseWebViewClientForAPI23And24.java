/*
 * Logs errors reported through the request-based form of onReceivedError, for the clients used on
 * Marshmallow and newer. Both WebViewClientForAPI23 and WebViewClientForAPI24 extend it, while the
 * client for older releases overrides the older form instead.
 */
package com.nordador.mybetaapp.webview_client;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.nordador.mybetaapp.log.Logger;

abstract class BaseWebViewClientForAPI23And24 extends BaseWebViewClient {
    BaseWebViewClientForAPI23And24(String tag, WebViewClientCallback callback) {
        super(tag, callback);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Logger.d(tag, "onReceivedError: " +
                "isForMainFrame = " + request.isForMainFrame() +
                ", error code = " + error.getErrorCode() +
                ", error description = " + error.getDescription() +
                ", url = " + request.getUrl());
        // The error is only logged here, and default handling still runs.
        super.onReceivedError(view, request, error);
    }


}
