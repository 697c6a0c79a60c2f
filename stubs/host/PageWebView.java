package host;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * STAND-IN for the WebView's handling of a javascript: URL: Android runs it as script in the page
 * on screen, which keeps its URL, where Robolectric's own WebView would take it for a new page.
 * Given to Robolectric by @Config(shadows).
 */
@Implements(value = WebView.class, isInAndroidSdk = false)
public class PageWebView extends ShadowWebView {

    private static final String JAVASCRIPT = "javascript:";

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null && url.startsWith(JAVASCRIPT)) {
            evaluateJavascript(url.substring(JAVASCRIPT.length()), null);
        } else {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }
}
