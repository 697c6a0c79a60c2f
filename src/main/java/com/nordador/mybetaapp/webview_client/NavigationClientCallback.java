/*
 * Receives the parsed betaconnect links and the page-finished events from the client that
 * NavigationClientFactory builds.
 */
package com.nordador.mybetaapp.webview_client;

import android.webkit.WebView;

import java.util.Map;

public interface NavigationClientCallback {
    void navigate(Map<String, String> urlMap);
    void onPageFinished(WebView view, String url);
}
