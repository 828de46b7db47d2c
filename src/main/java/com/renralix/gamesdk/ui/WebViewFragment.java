/*
 * Shows a web page with a title bar and back buttons. newInstance() packs the URL and title into
 * the fragment arguments, and createContent() reads them back and sets the title. It then
 * configures the WebView with JavaScript and DOM storage enabled, a JsBridge object and an
 * SSL-error dialog, and loads the URL. onContentDestroyed() detaches and destroys the WebView, and
 * either back control pops the fragment back stack.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.res.dimen.DimenIds;
import app.util2.ContextHelper;
import log.Logger;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;
import app.cps.DeviceInfo;

public class WebViewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Registered with the WebView under the name InjectedObject. It declares no methods, and its
     * constructor keeps nothing from the activity.
     */
    public class JsBridge {
        public JsBridge(Activity activity) {
        }
    }

    /**
     * The argument keys "Url" and "Title" must match the ones createContent() reads.
     */
    public static WebViewFragment newInstance(String url, String title) {
        Logger.info("WebViewFragment", url);
        Bundle args = new Bundle();
        args.putString("Url", url);
        args.putString("Title", title);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.renralix_game_sdk_webview_lm, container);
        view.findViewById(ViewIds.game_sdk_webview_back).setOnClickListener(this);
        view.findViewById(ViewIds.game_sdk_webview_back_iv).setOnClickListener(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
        params.width = DeviceInfo.getScreenSize().x;
        params.height = DeviceInfo.getScreenSize().y;

        Bundle args = getArguments();
        // Arguments take priority; saved state is read only when no arguments were set.
        String url = args != null ? args.getString("Url") : savedInstanceState.getString("Url");
        String title = args != null ? args.getString("Title") : savedInstanceState.getString("Title");
        // A null title leaves the layout's own title text in place.
        if (title != null) {
            ((TextView) view.findViewById(ViewIds.game_sdk_web_title)).setText(title);
        }
        WebView webView = view.findViewById(ViewIds.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The dialog is built in a Runnable posted to the WebView rather than inside the
                // callback itself.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder b = new AlertDialog.Builder(WebViewFragment.this.getActivity());
                        b.setTitle(WebViewFragment.this.getActivity().getString(StringRes.renralix_game_sdk_hint));
                        b.setMessage(WebViewFragment.this.getActivity().getString(StringRes.renralix_game_sdk_ssl_ertificate_error));
                        // The only button cancels the handler, which stops the load that failed
                        // the certificate check.
                        b.setNegativeButton(WebViewFragment.this.getActivity().getString(StringRes.renralix_game_sdk_cancel), (dialog, which) -> handler.cancel());
                        b.create().show();
                    }
                });
            }
        });
        webView.addJavascriptInterface(new JsBridge(getActivity()), "InjectedObject");
        webView.getSettings().setJavaScriptEnabled(true);
        // The default font size comes from the bamboo_sp_12 dimension, converted to sp by
        // ContextHelper.
        webView.getSettings().setDefaultFontSize(ContextHelper.INSTANCE.getDimensionSp(getContext(), DimenIds.bamboo_sp_12));
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(1, null);
        webView.setBackgroundColor(0);
        webView.setScrollContainer(false);
        // A null URL leaves the WebView empty.
        if (url != null) {
            webView.loadUrl(url);
        }
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        return view;
    }

    @Override
    public void onContentDestroyed() {
        // The WebView is removed from the root view before destroy(), so it is no longer attached
        // when it is destroyed.
        WebView webView = getView().findViewById(ViewIds.webview);
        if (webView != null) {
            ((ViewGroup) getView()).removeView(webView);
            webView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Both the back area and its icon pop the back stack, returning to the screen below.
        if (v.getId() == ViewIds.game_sdk_webview_back || v.getId() == ViewIds.game_sdk_webview_back_iv) {
            getFragmentManager().popBackStack();
        }
    }
}
