/*
 * Applies the settings the social sign-in pages load with, changing only the given view's
 * WebSettings.
 */
package o8;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings for the social login web pages.
 */
public class WebViewUtil {

    /**
     * Turns on what sign-in pages need: JavaScript and DOM storage, and content scaled to the
     * screen width.
     */
    public static void initWebView(WebView webView, Activity activity) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with overview mode, a page without a viewport meta tag is laid out at desktop
        // width and then zoomed out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
