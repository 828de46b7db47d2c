/*
 * Runs Sign in with Apple inside a WebView. `start` stores the client id, redirect URI and
 * listener in static fields; `onCreate` builds the authorize URL from them and loads it.
 * `AppleWebViewClient` checks each navigation's fragment for a `code` or a user-cancel error,
 * reports the outcome to the listener, and finishes. Page callbacks switch between loading, web
 * and error panels, and the `isError` flag keeps a finished page from hiding an error. The close
 * button and the back key both report failure.
 */
package com.base.socializelib.ui.apple;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.socializelib.interfcace.ILoginListener;

import java.util.HashMap;
import java.util.Map;

import o8.ResourceUtil;
import o8.SafeClickListener;
import o8.WebViewUtil;

import app.cps.WindowUtils;

/**
 * @des 苹果登录
 */

public class AppleLoginWebActivity extends Activity {

    /**
     * `initUrl` joins these pieces; because of `response_mode=fragment`, the result parameters
     * come back after '#', which is where `shouldOverrideUrlLoading` looks for them.
     */
    private final String urlLeft = "https://appleid.apple.com/auth/authorize?client_id=";
    private final String urlCenter = "&redirect_uri=";
    private final String urlRight = "&response_type=code&response_mode=fragment";
    private final String SYMBOL_1 = "#";
    private final String SYMBOL_2 = "&";
    private final String SYMBOL_3 = "=";
    private final String ERROR = "error";
    private final String USER_CANCELLED_AUTHORIZE = "user_cancelled_authorize";
    /**
     * These statics are set by `start` before the activity is created and read in `onCreate`, so
     * `start` must be the entry point.
     */
    private static ILoginListener loginListener;
    private static String client_id;
    private static String redirect_uri;
    private WebView wv_socialize_apple_login;
    private ImageView iv_socialize_apple_close;
    private TextView tv_socialize_apple_title;
    private TextView tv_socialize_refresh_submit;
    private LinearLayout socialize_ll_load;
    private LinearLayout socialize_ll_error;

    /**
     * `showError` sets the flag and `showLoading` clears it at each page start, so
     * `onPageFinished` shows the web view only when that load had no error.
     */
    private boolean isError = false;

    /**
     * The layout and view ids are looked up by name at runtime through `ResourceUtil`.
     */
    protected int initLayout() {
        return ResourceUtil.getLayoutId(this, "socialize_activity_apple_login");
    }

    protected void initView() {
        wv_socialize_apple_login = (WebView) findViewById(ResourceUtil.getId(this, "wv_socialize_apple_login"));
        iv_socialize_apple_close = (ImageView) findViewById(ResourceUtil.getId(this, "iv_socialize_apple_close"));
        tv_socialize_apple_title = (TextView) findViewById(ResourceUtil.getId(this, "tv_socialize_apple_title"));
        tv_socialize_refresh_submit = (TextView) findViewById(ResourceUtil.getId(this, "tv_socialize_refresh_submit"));
        socialize_ll_load = (LinearLayout) findViewById(ResourceUtil.getId(this, "socialize_ll_load"));
        socialize_ll_error = (LinearLayout) findViewById(ResourceUtil.getId(this, "socialize_ll_error"));
    }

    /**
     * Retry reloads the current page; the new page start clears `isError` and shows the loading
     * panel.
     */
    private void initData() {
        tv_socialize_refresh_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wv_socialize_apple_login.reload();
            }
        });
        iv_socialize_apple_close.setOnClickListener(clickListener);
        WebViewUtil.initWebView(wv_socialize_apple_login, this);


        wv_socialize_apple_login.setWebViewClient(new AppleWebViewClient());
        wv_socialize_apple_login.setWebChromeClient(new AppleWebChromeClient());
    }

    /**
     * The id and URI are inserted as given, with no encoding, between the fixed query pieces.
     */
    private void initUrl(String client_id, String redirect_uri) {
        String url = urlLeft + client_id + urlCenter + redirect_uri + urlRight;
        wv_socialize_apple_login.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order is required: views exist only after `setContentView`, listeners and WebView
        // clients need the views, and the URL must load after the client is set so redirects are
        // intercepted.
        setContentView(initLayout());
        initView();
        initData();
        initUrl(client_id, redirect_uri);
        WindowUtils.configureWindow(getWindow());
    }

    /**
     * Closing counts as a failure and reports the "login_failed" string.
     */
    public SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            loginListener.onFailure("DYNAMIC", getString(ResourceUtil.getStringId(AppleLoginWebActivity.this, "login_failed")));
            finish();
        }
    };

    class AppleWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // An empty page title falls back to the localized Apple login title.
            tv_socialize_apple_title.setText(TextUtils.isEmpty(title) ? getString(ResourceUtil.getStringId(AppleLoginWebActivity.this, "socialize_string_apple_login")) : title);
        }
    }

    class AppleWebViewClient extends WebViewClient {
        //重定向回调地址，会回调这个方法
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Trace: for a fragment "code=xyz&state=1", splitting on '&' gives "code=xyz" and
            // "state=1", and splitting each on '=' with limit -1 puts code→xyz and state→1.
            // "code=" is kept as an empty value, and a part with no '=' is skipped. A URL without
            // '#', or a fragment with neither key, is not treated as a result.
            Map<String, Object> map = new HashMap<>();
            String[] str = url.split(SYMBOL_1);
            if (str.length > 1) {
                String[] str2 = str[1].split(SYMBOL_2);
                for (String detail : str2) {
                    String[] pair = detail.split(SYMBOL_3, -1);
                    if (pair.length > 1) {
                        map.put(pair[0], pair[1]);
                    }
                }

                // A user-cancel error wins over any code in the same fragment; an empty code is
                // also reported as failure.
                if (map.containsKey(ERROR) && TextUtils.equals(USER_CANCELLED_AUTHORIZE, (String) map.get(ERROR))) {
                    loginListener.onFailure("DYNAMIC", getString(ResourceUtil.getStringId(AppleLoginWebActivity.this, "login_failed")));
                    finish();
                } else if (map.containsKey("code")) {
                    if (!TextUtils.isEmpty((String) map.get("code"))) {
                        loginListener.onAppLoginSuccess((String) map.get("code"));
                        finish();
                    } else {
                        loginListener.onFailure("DYNAMIC", getString(ResourceUtil.getStringId(AppleLoginWebActivity.this, "login_failed")));
                        finish();
                    }
                }
            }

            // Every URL, including result URLs after `finish`, is loaded manually here; returning
            // true stops the WebView from handling it a second time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isError) {
                showWeb();
            }
        }

        /**
         * The error panel is shown 100 ms later on the main thread rather than at once; it sets
         * `isError`, so a later `onPageFinished` will not show the web view.
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showError();
                }
            }, 100);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse response) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only status 404 or 500 switches to the error panel; other HTTP errors leave
                    // the page as it is.
                    int statusCode = response.getStatusCode();
                    if (404 == statusCode || 500 == statusCode) {
                        showError();
                    }
                }
            }, 100);

            super.onReceivedHttpError(view, request, response);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // certificate errors are not accepted; the load is cancelled and the error view shown
            handler.cancel();
            showError();
        }
    }

    private void showWeb() {
        socialize_ll_error.setVisibility(View.GONE);
        socialize_ll_load.setVisibility(View.GONE);
        wv_socialize_apple_login.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing `isError` here is what lets a reload after an error show the web view again; any
     * exception is swallowed.
     */
    private void showLoading() {
        try {
            isError = false;
            socialize_ll_error.setVisibility(View.GONE);
            socialize_ll_load.setVisibility(View.VISIBLE);
            wv_socialize_apple_login.setVisibility(View.GONE);
        } catch (Throwable e) {

        }
    }

    private void showError() {
        isError = true;
        socialize_ll_error.setVisibility(View.VISIBLE);
        socialize_ll_load.setVisibility(View.GONE);
        wv_socialize_apple_login.setVisibility(View.GONE);
    }

    /**
     * The values are stored statically before launch, and the open animation is suppressed.
     */
    public static void start(Activity activity, String client_id, String redirect_uri, ILoginListener listener) {
        AppleLoginWebActivity.client_id = client_id;
        AppleLoginWebActivity.redirect_uri = redirect_uri;
        AppleLoginWebActivity.loginListener = listener;
        activity.startActivity(new Intent(activity, AppleLoginWebActivity.class));
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // `super` finishes the activity, and then failure is reported, so going back always counts
        // as a failed login.
        super.onBackPressed();
        loginListener.onFailure("DYNAMIC", getString(ResourceUtil.getStringId(AppleLoginWebActivity.this, "login_failed")));
    }
}
