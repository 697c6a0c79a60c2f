/*
 * Builds a WebView client that intercepts links with the betaconnect: scheme instead of loading
 * them. Such a URL is parsed into a string map and handed to NavigationClientCallback.navigate.
 * The map holds a "method" entry plus the decoded query parameters. Any other URL is left for the
 * WebView to load, and finished page loads pass straight through to the same callback.
 */
package com.nordador.mybetaapp.webview_client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordador.mybetaapp.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class NavigationClientFactory {

    public static WebViewClient createClient(final String tag, final NavigationClientCallback navigationCallback) {
        return WebViewClientFactory.createClient(tag, new WebViewClientCallback() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.d(tag, "shouldOverrideUrlLoading: url = " + url);

                if(url.startsWith("betaconnect:")) {
                    navigationCallback.navigate(parse(url));
                    // Returning true stops the WebView from trying to load the custom-scheme URL
                    // itself.
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                navigationCallback.onPageFinished(view, url);
            }
        });
    }

    private static HashMap<String, String> parse(String url) {
        HashMap<String, String> map = new HashMap<String, String>();

        String[] urlParts = url.split(":");

        if (urlParts.length > 1) {
            String[] methodParts = urlParts[1].split("\\?");
            if (methodParts.length > 0) {

                String method = methodParts[0];
                if (method.startsWith("//")) {
                    method = method.substring(2);
                }

                map.put("method", method);

                // parse parameters
                if (methodParts.length > 1) {
                    String[] params = methodParts[1].split("&");
                    for (int i = 0; i < params.length; i++) {
                        // Pairs without a value, like "k" or "k=", split to one element and are
                        // skipped. The value is all that follows the first equals sign.
                        String[] keyValuePair = params[i].split("=");

                        if (keyValuePair.length > 1 && keyValuePair[0] != null && keyValuePair[1] != null) {
                            try {
                                map.put(keyValuePair[0], URLDecoder.decode(params[i].substring(keyValuePair[0].length() + 1), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 is a charset every Java platform must support, so this
                                // branch is not expected to run.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }

        return map;
    }
}
