/*
 * Shared base for the WebView clients that WebViewClientFactory builds. It keeps a log tag and a
 * WebViewClientCallback, forwards every finished page load to that callback, and logs SSL errors.
 */
package com.nordador.mybetaapp.webview_client;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordador.mybetaapp.log.Logger;

abstract class BaseWebViewClient extends WebViewClient {

    protected final String tag;
    protected final WebViewClientCallback callback;

    BaseWebViewClient(String tag, WebViewClientCallback callback) {
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        callback.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Logger.d(tag, "onReceivedSslError: url = " + error.getUrl() + ", primaryError = " + error.getPrimaryError());
        // This method only adds logging. The superclass call keeps the platform's default response
        // to the SSL error.
        super.onReceivedSslError(view, handler, error);
    }

}
