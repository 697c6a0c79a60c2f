/*
 * Picks the WebViewClient subclass for the running Android release. It checks Nougat first so
 * those devices get the request-based client, then Marshmallow, and otherwise falls back to the
 * pre-23 client.
 */
package com.nordador.mybetaapp.webview_client;

import android.webkit.WebViewClient;

import com.nordador.mybetaapp.utils.BetaAppUtils;

public class WebViewClientFactory {

    public static WebViewClient createClient(String tag, WebViewClientCallback callback) {
        if(BetaAppUtils.isAtLeastNougat()) return new WebViewClientForAPI24(tag, callback);
        if(BetaAppUtils.isAtLeastMarshmallow()) return new WebViewClientForAPI23(tag, callback);
        return new WebViewClientForAPIBelow23(tag, callback);
    }

}
