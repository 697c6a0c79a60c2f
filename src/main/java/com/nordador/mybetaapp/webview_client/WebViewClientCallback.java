/*
 * Hooks to which the factory-built WebView clients delegate their URL-loading decisions and
 * page-finished events.
 */
package com.nordador.mybetaapp.webview_client;

import android.webkit.WebView;

public interface WebViewClientCallback {
    boolean shouldOverrideUrlLoading(WebView view, String url);
    void onPageFinished(WebView view, String url);
}
