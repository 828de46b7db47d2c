/*
 * Account deletion page: a WebView loads an information page beside back, cancel and confirm
 * buttons, and confirm is held behind a nine-step countdown. countdownTask rewrites the confirm
 * label each second and reposts itself on handler2; onStart restarts that chain and onStop removes
 * it, and countdown keeps its value across stops. Once countdown reaches zero, confirm opens a
 * dialog whose positive button calls eraseAccount. On success the page is popped and the app
 * restarts 1 s later; on failure a toast shows the server message.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welnevia.BambooCore;
import com.welnevia.BambooLayoutIds;
import com.welnevia.BambooStringResources;
import com.welnevia.BambooViewIds;

import app.account.ActivityUtils;
import app.account.SdkManager;
import app.bamboo.BambooApi;
import app.cps.ToastUtils;
import app.cps.WindowUtils;
import app.res.dimen.DimenIds;
import app.sdk.PageUrls;
import app.util2.ContextHelper;

import http.ResponseCallback;

import log.Logger;

public class DeleteAccountFragment extends BaseFragment {
    private final Handler handler2 = new Handler(Looper.getMainLooper());
    /**
     * From 9, the runs one second apart show 9, 8 … 1 and decrement after each; the run that finds
     * 0 shows the plain label and stops reposting, so the chain ends after about ten seconds of
     * being started.
     */
    private int countdown = 9;
    // 计数器回调
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The task can still fire after the fragment is detached or after its view is gone, so
            // both cases end the chain without touching views.
            if (isDetached()) return;
            View view = getView();
            if (view != null) {
                Button confirmBtn = view.findViewById(BambooViewIds.bamboo_core_delete_confirm);
                if (countdown <= 0) {
                    confirmBtn.setText(getString(BambooStringResources.bamboo_core_sdk_delete_account));
                } else {
                    // The count-down string is a format pattern that takes the current count as
                    // its one argument.
                    confirmBtn.setText(String.format(getString(BambooStringResources.bamboo_core_sdk_delete_account_count_down), countdown));
                    // 1秒后再次回调
                    handler2.postDelayed(this, 1000);
                    countdown--;
                }
            }
        }
    };

    private void deleteAccount() {
        BambooApi.eraseAccount(new ResponseCallback() {
            // Uses the SdkManager context, not the fragment's, so the restart still works after
            // goBack has removed this page.
            private static void relaunch() {
                WindowUtils.restartApp(SdkManager.getInstance().getContext());
            }

            @Override
            public void onSuccess(String data) {
                BambooCore.getInstance().setTopActivity(SdkManager.getInstance().getModuleManager().getTopActivity());
                // The response may arrive after the user has left the page, so popping happens
                // only while the fragment is still attached.
                if (isAdded()) {
                    goBack();
                }
                // Records the module manager's top activity in BambooCore and leaves the page if
                // it is still shown, then restarts the app 1 s later.
                try {
                    // 1秒后重启
                    handler2.postDelayed(() -> relaunch(), 1000);
                } catch (Exception e) {
                    Logger.logUnhandled(e);
                }
            }

            @Override
            public void onFail(int code, String message) {
                // A null or empty server message is replaced with a fixed fallback text so that
                // the toast is never blank.
                if (message == null || message.isEmpty()) {
                    message = "账号注销失败，请退出重试";
                }
                Activity activity = getActivity();
                // getActivity is null once the fragment is detached, so the toast is shown only
                // for a valid activity.
                if (ActivityUtils.isActivityValid(activity)) {
                    ToastUtils.show(activity, message);
                }
            }
        });
    }

    private void onClick(View v) {
        int id = v.getId();
        // Both back controls and cancel leave the page the same way, by popping the back stack.
        if (id == BambooViewIds.bamboo_core_delete_back || id == BambooViewIds.bamboo_core_delete_back_iv || id == BambooViewIds.bamboo_core_delete_cancel) {
            getFragmentManager().popBackStack();
        } else if (id == BambooViewIds.bamboo_core_delete_confirm) {
            // Clicks are ignored until the countdown has reached zero, so the dialog cannot be
            // opened early.
            if (countdown > 0) {
                return;
            }
            DeleteAccountFragment fragment = this;
            // The positive button goes to onDeleteConfirmed; the negative one only closes the
            // dialog, leaving the page as it was.
            new AlertDialog.Builder(getActivity()).setTitle(BambooStringResources.bamboo_core_delete_account_confirm).setMessage(BambooStringResources.bamboo_core_sdk_delete_hint).setPositiveButton(BambooStringResources.bamboo_core_sdk_confirm, (dialog, which) -> fragment.onDeleteConfirmed(dialog, which)).setNegativeButton(BambooStringResources.bamboo_core_sdk_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    private void setupWebView(View view) {
        WebView webView = view.findViewById(BambooViewIds.bamboo_core_delete_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding, and the user is
                // told through a toast posted to the main thread.
                handler.cancel();
                showMessageRes(BambooStringResources.bamboo_core_sdk_ssl_ertificate_error);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A colour of 0 is fully transparent, so the fragment's own background shows behind the
        // page.
        webView.setBackgroundColor(0);
        webView.setScrollContainer(false);
        // The default font size comes from a dimension resource converted with the device's
        // scaled-pixel setting.
        int sp12 = ContextHelper.INSTANCE.getDimensionSp(getContext(), DimenIds.bamboo_sp_12);
        webView.getSettings().setDefaultFontSize(sp12);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        String url = PageUrls.getPage14Url();
        webView.loadUrl(url);
    }

    /**
     * The request is asynchronous, so the dialog closes at once and the result arrives later in
     * the callback.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteAccount();
        dialog.dismiss();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a non-null container and no attach flag, inflate attaches the layout to
        // BaseFragment's root and returns that root, so the lookups below search the whole page.
        View view = inflater.inflate(BambooLayoutIds.bamboo_core_delete_account, container);
        DeleteAccountFragment fragment = this;
        view.findViewById(BambooViewIds.bamboo_core_delete_back).setOnClickListener(v -> fragment.onClick(v));
        view.findViewById(BambooViewIds.bamboo_core_delete_back_iv).setOnClickListener(v -> fragment.onClick(v));
        view.findViewById(BambooViewIds.bamboo_core_delete_confirm).setOnClickListener(v -> fragment.onClick(v));
        view.findViewById(BambooViewIds.bamboo_core_delete_cancel).setOnClickListener(v -> fragment.onClick(v));
        // First start of the countdown chain; onStart removes this post and reposts it, so only
        // one chain runs.
        handler2.postDelayed(countdownTask, 1000);
        setupWebView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is taken out of the hierarchy before destroy so that it is no longer
        // attached when it releases its resources.
        WebView webView = getView().findViewById(BambooViewIds.bamboo_core_delete_webview);
        if (webView != null) {
            ((ViewGroup) getView()).removeView(webView);
            webView.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the countdown chain that onStop stopped; the first start replaces the post
        // made in createContentView.
        handler2.removeCallbacks(countdownTask);
        handler2.postDelayed(countdownTask, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the repost chain while the page is not visible; countdown is not reset, so onStart
        // continues from the current value.
        handler2.removeCallbacks(countdownTask);
    }
}
