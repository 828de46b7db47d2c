/*
 * Hosts a payment web page in a WebView and turns what happens there into at most one payComplete,
 * payFail or payCancel call on the payment SDK. The page can hand off to wallet apps through URL
 * schemes, or report back through the InjectedObject JavaScript bridge. Focus returning after such
 * a hand-off, a request to the configured pay-callback URL, or a paid report from the page starts
 * server polling of the order with a stepped back-off while a confirming overlay covers the page.
 * The instance dispatch methods share one handled flag. Pressing back during polling closes the
 * screen, and static methods keep polling and dispatch the result on the SDK's main handler.
 */
package com.selteto.payment.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.account.AppConfig;
import app.account.SdkManager;
import app.cps.ToastUtils;
import app.crashlog.ErrorReporter;
import app.pay.DrawableIds;
import app.pay.PaymentInfo;
import app.pay.PaymentManager;
import app.pay.PaymentManager2;
import app.pay.StringIds;
import app.pay2.PayRequests;
import app.res.dimen.DimenIds;
import app.util2.ContextHelper;
import http.HttpClient;
import http.ResponseCallback;
import log.Logger;
import model.PayError;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity{
    private static final String TAG = "WebViewActivity";
    /**
     * Full-screen white overlay with a spinner and a back button, stacked above the WebView; it is
     * GONE until polling starts.
     */
    private View confirmingView;
    /**
     * Latest window focus; a request to the pay-callback URL only triggers queryOrder while the
     * window has focus.
     */
    private boolean mHasFocus;
    /**
     * Set true in onResume and false in onStart/onRestart; shouldOverrideUrlLoading uses it to
     * decide whether a weixin callback URL may load now or must wait for onResume.
     */
    private boolean mIsResume;
    private String more_game_param = null;
    private String orderId;
    private String payUrl;
    private PaymentInfo paymentInfo;
    private AlertDialog sslErrorDialog;
    private WebView webView;
    /**
     * One-shot gate: once set by markPaymentResultHandled, every later dispatch, poll and
     * scheduled retry of this instance becomes a no-op.
     */
    private boolean paymentResultHandled;
    /**
     * Moves FIRST -> PAYMENT when a wallet app was launched, then PAYMENT -> QUERY when polling
     * starts; QUERY blocks a second polling run and changes what the back key does.
     */
    private int queryOrderStep;
    /**
     * Number of native order queries sent in the current polling run; it picks the next retry
     * delay and, on close, the count the static poller resumes from.
     */
    private int h5PayQueryCount;
    /**
     * Pay-callback URL held back while the activity was not resumed during a weixin payment;
     * onResume loads it and then clears it.
     */
    private String weixinCallbackPage;
    /**
     * Set when a wx.tenpay.com page is loaded or intercepted; only while it is set are
     * pay-callback URLs subject to the hold-back in shouldOverrideUrlLoading.
     */
    private boolean mIsWeixinPay = false;
    /**
     * Bumped when the page asks to restart payment; query callbacks compare it with the value they
     * captured and return early if it changed, so late replies from an old run are ignored.
     * Volatile because the bridge and network callbacks may run off the main thread.
     */
    private volatile int nativeQueryGeneration;

    private static final int ORDER_STEP_FIRST = 0;
    private static final int ORDER_STEP_PAYMENT = 1;
    private static final int ORDER_STEP_QUERY = 2;
    /**
     * Wait before each retry: after query n the next query waits entry n-1, clamped to the last
     * entry. The six waits add up to 10000 ms before the seventh query, plus network time.
     */
    private static final long[] H5_PAY_QUERY_DELAYS_MS = new long[]{
            1000,
            1000,
            1500,
            2000,
            2500,
            2000,
    };
    /**
     * 6 delays + 1 = 7 queries at most per order; the seventh reply decides cancel or fail if the
     * order is still not paid.
     */
    private static final int H5_PAY_QUERY_MAX_COUNT = H5_PAY_QUERY_DELAYS_MS.length + 1;


    /**
     * Main-thread handler for retries and the delayed intervalStart call; markPaymentResultHandled
     * and onDestroy clear everything posted to it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Routes page navigation: wallet-app schemes go to external apps, tenpay pay pages are fetched
     * with a Referer header, and the pay-callback URL starts order polling or waits for onResume.
     */
    class PaymentWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            // Both overloads funnel into the String version so the same rules apply whichever one
            // WebView calls.
            return shouldInterceptRequest(webView, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
            // Tenpay pay pages are fetched here by hand so the request carries the Referer host
            // from AppConfig, which a plain WebView load would not set; the stream is handed back
            // as the response body.
            if (str.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin")) {
                mIsWeixinPay = true;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(str).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Referer", AppConfig.getInstance().getPayRefererHost());
                    InputStream inputStream = connection.getInputStream();
                    return new WebResourceResponse("text/html", "utf-8", inputStream);
                } catch (Exception exc) {
                    // On any failure the request falls through to the normal load below, without
                    // the custom Referer.
                    Logger.logUnhandled(exc);
                }
            }
            Logger.info(WebViewActivity.TAG, "shouldInterceptRequest " + mHasFocus + "  " + str);
            // WebView calls this off the main thread; queryOrder only posts work to the main
            // thread, and its step check makes repeated callback requests start at most one
            // polling run.
            if (str.startsWith(AppConfig.getInstance().getPayCallbackUrl()) && mHasFocus) {
                queryOrder();
            }
            return super.shouldInterceptRequest(webView, str);
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return shouldOverrideUrlLoading(webView, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Scheme URLs are always consumed (true) so WebView never tries to load them itself;
            // the step moves to PAYMENT only if an app actually started, so focus coming back
            // triggers polling.
            if (isPaymentAppUrl(url)) {
                if (openPaymentApp(url)) {
                    queryOrderStep = ORDER_STEP_PAYMENT;
                }
                return true;
            } else if (!url.startsWith(AppConfig.getInstance().getPayCallbackUrl()) || !mIsWeixinPay) {
                return false;
            } else {
                // While resumed the callback page loads at once; otherwise it is stashed and
                // blocked so onResume can load it when the user returns.
                if (mIsResume) {
                    return false;
                }
                weixinCallbackPage = url;
                return true;
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
            // The failed load is always refused; the dialog only tells the user, it never lets the
            // load proceed.
            sslErrorHandler.cancel();
            // No dialog once a result is dispatched or the window is going away, and at most one
            // dialog at a time for repeated errors.
            if (paymentResultHandled || isFinishing() || isDestroyed()) {
                return;
            }
            if (sslErrorDialog != null && sslErrorDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
            builder.setTitle(getString(StringIds.renralix_game_sdk_hint));
            builder.setMessage(getString(StringIds.renralix_game_sdk_ssl_ertificate_error));
            builder.setNegativeButton(getString(StringIds.renralix_game_sdk_cancel), (dialogInterface, i) -> cancelSslError(sslErrorHandler, dialogInterface, i));
            try {
                sslErrorDialog = builder.create();
                sslErrorDialog.show();
            } catch (RuntimeException exc) {
                sslErrorDialog = null;
                Logger.warnWithThrowable(WebViewActivity.TAG, "证书错误提示显示失败", exc);
                // Without a dialog the user cannot leave the error state, so the payment is failed
                // outright.
                dispatchPayFail(orderId, PaymentManager2.PAY_FAIL);
            }
        }

        /**
         * Cancel button: return to the previous page if there is one, else fail the payment
         * because nothing usable is left to show.
         */
        private void cancelSslError(SslErrorHandler sslErrorHandler, DialogInterface dialogInterface, int i) {
            sslErrorHandler.cancel();
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dispatchPayFail(orderId, PaymentManager2.PAY_FAIL);
                }
            }
        }
    }

    /**
     * Exposed to page JavaScript under its simple class name "InjectedObject"; WebView calls these
     * methods off the main thread, so UI work inside them is posted with runOnUiThread.
     */
    public class InjectedObject {
        @JavascriptInterface
        public void close() {
            // Closes the screen without an animation; nothing is dispatched to the SDK from this
            // method.
            finish();
            overridePendingTransition(0, 0);
        }

        @JavascriptInterface
        public void one_auth_login(String str) {
            Logger.info(WebViewActivity.TAG, "close_auth");
            // The argument is ignored; the order is failed with PAY_AUTH_HINT.
            dispatchPayFail(orderId, PaymentManager2.PAY_AUTH_HINT);
        }

        @JavascriptInterface
        public void pay_callback(String json) {
            Logger.info(WebViewActivity.TAG, "pay_callback " + json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Missing keys read as 0, so {} fails the order with an empty order id.
                // {"is_pay":0,"status":1} restarts the payment page, {"is_pay":0,"status":0} fails
                // with the page's order_id, and any non-zero is_pay asks the server to confirm.
                int is_pay = jsonObject.optInt("is_pay");
                int status = jsonObject.optInt("status");
                String order_id = jsonObject.optString("order_id");
                if (is_pay == 0 && status == 1) {
                    // Drops pending retries and bumps the generation so replies still in flight
                    // are discarded; the counters are reset so a later run starts from query 1.
                    handler.removeCallbacksAndMessages(null);
                    nativeQueryGeneration++;
                    queryOrderStep = ORDER_STEP_FIRST;
                    h5PayQueryCount = 0;
                    runOnUiThread(() -> {
                        hideConfirmingView();
                        loadUrl();
                    });
                } else if (is_pay == 0) {
                    // Uses the order id sent by the page, not the one this activity was started
                    // with.
                    dispatchPayFail(order_id, PaymentManager2.PAY_FAIL);
                } else {
                    runOnUiThread(WebViewActivity.this::confirmPayCompleteByNative);
                }
            } catch (JSONException e) {
                Logger.logUnhandled(e);
            }
        }
    }

    /**
     * Starts one polling run: guarded by the step so focus changes and callback requests cannot
     * start it twice. It shows the overlay, sends the first native query now, and one second later
     * asks the page to run its intervalStart() function.
     */
    private void queryOrder() {
        if (paymentResultHandled || queryOrderStep == ORDER_STEP_QUERY) {
            return;
        }
        queryOrderStep = ORDER_STEP_QUERY;
        h5PayQueryCount = 0;
        Logger.warn(TAG, "queryOrder");

        showConfirmingView();
        queryOrderByNative();
        handler.postDelayed(() -> {
            // The delayed call may run after a result or teardown; it is skipped then. Only the
            // script's return value is logged.
            if (paymentResultHandled || webView == null) return;
            Logger.error(TAG, "调用javascript intervalStart");
            webView.evaluateJavascript("javascript:intervalStart()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Logger.error(TAG, "onReceiveValue: " + s);
                }
            });
        }, 1000);
    }

    /**
     * Same as queryOrder but without the page script; used when the page itself reports is_pay as
     * non-zero.
     */
    private void confirmPayCompleteByNative() {
        if (paymentResultHandled || queryOrderStep == ORDER_STEP_QUERY) {
            return;
        }
        queryOrderStep = ORDER_STEP_QUERY;
        h5PayQueryCount = 0;
        showConfirmingView();
        queryOrderByNative();
    }

    /**
     * Sends one order query on the HttpClient executor and decides from the reply: paid completes;
     * after the 7th query, unpaid cancels and anything else fails; otherwise it retries after a
     * delay. An empty order id returns without querying, so no retry is scheduled and no result is
     * dispatched from here.
     */
    private void queryOrderByNative() {
        if (paymentResultHandled || TextUtils.isEmpty(orderId)) {
            return;
        }
        // count, order id and generation are captured now so the reply is judged against the query
        // that was actually sent.
        int count = ++h5PayQueryCount;
        String orderIdCopy = orderId;
        int generation = nativeQueryGeneration;
        HttpClient.getExecutor().submit(() -> {
            PayRequests.queryOrder(orderIdCopy, new ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    if (generation != nativeQueryGeneration) {
                        return;
                    }
                    try {
                        JSONObject data = new JSONObject(body).optJSONObject("data");
                        // A missing data object or is_pay field reads as -1, which never counts as
                        // paid or unpaid; at the 7th query it ends in failure rather than cancel.
                        int isPay = data != null ? data.optInt("is_pay", -1) : -1;
                        Logger.info(WebViewActivity.TAG, "queryOrderByNative count:" + count + " isPay:" + isPay);
                        if (isPay == 1) {
                            // Results go through runOnUiThread because finishing the activity and
                            // showing toasts must happen on the main thread; the dispatch methods
                            // drop them if a result was already handled.
                            runOnUiThread(() -> completePay(orderIdCopy));
                        } else if (isPay == 0 && count >= H5_PAY_QUERY_MAX_COUNT) {
                            runOnUiThread(() -> cancelPay(orderIdCopy));
                        } else if (count >= H5_PAY_QUERY_MAX_COUNT) {
                            runOnUiThread(() -> failPayOnTimeout(orderIdCopy));
                        } else {
                            scheduleNativeOrderQuery();
                        }
                    } catch (JSONException e) {
                        Logger.warn(WebViewActivity.TAG, "queryOrderByNative parse failed: " + e.getMessage());
                        // Parse errors retry like network failures and only fail the payment on
                        // the last allowed query.
                        if (count >= H5_PAY_QUERY_MAX_COUNT) {
                            runOnUiThread(() -> failPayOnParseError(orderIdCopy));
                        } else {
                            scheduleNativeOrderQuery();
                        }
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    if (generation != nativeQueryGeneration) {
                        return;
                    }
                    Logger.warn(WebViewActivity.TAG, "queryOrderByNative failed: " + code + " " + message);
                    if (count >= H5_PAY_QUERY_MAX_COUNT) {
                        runOnUiThread(() -> failPayOnFail(orderIdCopy));
                    } else {
                        scheduleNativeOrderQuery();
                    }
                }

                private void failPayOnFail(String orderId) {
                    dispatchPayFail(orderId, PaymentManager2.PAY_FAIL);
                }

                private void completePay(String orderId) {
                    dispatchPayComplete(orderId);
                }

                private void cancelPay(String orderId) {
                    dispatchPayCancel(orderId);
                }

                private void failPayOnParseError(String orderId) {
                    dispatchPayFail(orderId, PaymentManager2.PAY_FAIL);
                }

                private void failPayOnTimeout(String orderId) {
                    dispatchPayFail(orderId, PaymentManager2.PAY_FAIL);
                }
            });
        });
    }

    private void scheduleNativeOrderQuery() {
        // Index is the number of queries sent minus one, clamped to 0..5: after query 1 it waits
        // 1000 ms, after query 5 2500 ms, and after query 6 2000 ms.
        int index = Math.max(0, Math.min(h5PayQueryCount - 1, H5_PAY_QUERY_DELAYS_MS.length - 1));
        handler.postDelayed(() -> {
            // The post may outlive a result dispatched meanwhile, so the flag is checked again
            // before querying.
            if (!paymentResultHandled) {
                queryOrderByNative();
            }
        }, H5_PAY_QUERY_DELAYS_MS[index]);
    }

    /**
     * Static so it holds no activity reference and keeps polling after the screen has closed;
     * count is the number of this query and follows the same 7-query limit and decisions as
     * queryOrderByNative. An empty order id fails at once.
     */
    private static void queryOrderAfterClosed(PaymentInfo paymentInfo, String orderId, int count) {
        if (TextUtils.isEmpty(orderId)) {
            dispatchPayFailAfterClosed(paymentInfo, orderId);
            return;
        }
        HttpClient.getExecutor().submit(() -> {
            PayRequests.queryOrder(orderId, new ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    try {
                        JSONObject data = new JSONObject(body).optJSONObject("data");
                        int isPay = data != null ? data.optInt("is_pay", -1) : -1;
                        Logger.info(WebViewActivity.TAG, "queryOrderAfterClosed count:" + count + " isPay:" + isPay);
                        if (isPay == 1) {
                            dispatchPayCompleteAfterClosed(paymentInfo, orderId);
                        } else if (isPay == 0 && count >= H5_PAY_QUERY_MAX_COUNT) {
                            dispatchPayCancelAfterClosed(paymentInfo, orderId);
                        } else if (count >= H5_PAY_QUERY_MAX_COUNT) {
                            dispatchPayFailAfterClosed(paymentInfo, orderId);
                        } else {
                            // Retries pass count + 1 explicitly instead of using a shared counter,
                            // since no instance state is available here.
                            scheduleOrderQueryAfterClosed(paymentInfo, orderId, count + 1);
                        }
                    } catch (JSONException e) {
                        Logger.warn(WebViewActivity.TAG, "queryOrderAfterClosed parse failed: " + e.getMessage());
                        if (count >= H5_PAY_QUERY_MAX_COUNT) {
                            dispatchPayFailAfterClosed(paymentInfo, orderId);
                        } else {
                            scheduleOrderQueryAfterClosed(paymentInfo, orderId, count + 1);
                        }
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    Logger.warn(WebViewActivity.TAG, "queryOrderAfterClosed failed: " + code + " " + message);
                    if (count >= H5_PAY_QUERY_MAX_COUNT) {
                        dispatchPayFailAfterClosed(paymentInfo, orderId);
                    } else {
                        scheduleOrderQueryAfterClosed(paymentInfo, orderId, count + 1);
                    }
                }
            });
        });
    }

    private static void scheduleOrderQueryAfterClosed(PaymentInfo paymentInfo, String orderId, int count) {
        // count is the number of the query about to be sent, so count - 2 matches the in-activity
        // index: moving from query 3 to query 4 gives index 2, a 1500 ms wait.
        int index = Math.max(0, Math.min(count - 2, H5_PAY_QUERY_DELAYS_MS.length - 1));
        // Queries run on the HttpClient executor, but each wait is posted on the SDK main handler,
        // which outlives this activity.
        SdkManager.getMainHandler().postDelayed(
                () -> queryOrderAfterClosed(paymentInfo, orderId, count),
                H5_PAY_QUERY_DELAYS_MS[index]);
    }

    /**
     * Reports success only if no result was handled before, then closes the screen.
     */
    private void dispatchPayComplete(String str) {
        if (markPaymentResultHandled()) {
            PaymentManager.getInstance().getPaymentSdk().payComplete(paymentInfo, str);
            finishPaymentActivity();
        }
    }

    private static void dispatchPayCompleteAfterClosed(PaymentInfo paymentInfo, String str) {
        // The SDK call is posted to the main thread because the query reply may arrive on another
        // thread.
        dispatchPaymentResultAfterClosed("payCompleteAfterClosed", () -> PaymentManager.getInstance().getPaymentSdk().payComplete(paymentInfo, str));
    }

    private void dispatchPayFail(String str, PayError payError) {
        if (markPaymentResultHandled()) {
            PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, str, payError);
            finishPaymentActivity();
        }
    }

    private static void dispatchPayFailAfterClosed(PaymentInfo paymentInfo, String str) {
        dispatchPaymentResultAfterClosed("payFailAfterClosed", () -> PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, str, PaymentManager2.PAY_FAIL));
    }

    private void dispatchPayCancel(String str) {
        if (markPaymentResultHandled()) {
            PaymentManager.getInstance().getPaymentSdk().payCancel(paymentInfo, str);
            // Cancel also shows a result-not-found toast after the screen closes.
            finishPaymentActivity(getString(StringIds.renralix_game_sdk_pay_result_not_found));
        }
    }

    private static void dispatchPayCancelAfterClosed(PaymentInfo paymentInfo, String str) {
        dispatchPaymentResultAfterClosed("payCancelAfterClosed", () -> {
            PaymentManager.getInstance().getPaymentSdk().payCancel(paymentInfo, str);
            // The toast is posted 300 ms after the cancel call, and showPayResultNotFoundToast
            // posts it to the main handler once more before showing it.
            getMainHandlerSafely().postDelayed(WebViewActivity::showPayResultNotFoundToast, 300);
        });
    }

    /**
     * Posts an after-close SDK callback to the main thread and catches any exception it throws,
     * logging and reporting it, so a failing callback cannot escape on the main handler.
     */
    private static void dispatchPaymentResultAfterClosed(String actionName, Runnable action) {
        getMainHandlerSafely().post(() -> {
            try {
                action.run();
            } catch (Exception e) {
                Logger.warn(TAG, actionName + " failed: " + e.getClass().getSimpleName() + ", " + e.getMessage());
                ErrorReporter.reportException("RenralixPayment", "WebViewActivity_" + actionName, e);
            }
        });
    }

    private static void showPayResultNotFoundToast() {
        getMainHandlerSafely().post(() -> {
            // Uses the SDK's context because the activity has already finished by the time this
            // runs.
            Context context = SdkManager.getInstance().getContext();
            if (context != null) {
                ToastUtils.show(context, context.getString(StringIds.renralix_game_sdk_pay_result_not_found));
            }
        });
    }

    /**
     * Falls back to a new main-looper handler when the SDK has none, so after-close results are
     * still posted.
     */
    private static Handler getMainHandlerSafely() {
        Handler mainHandler = SdkManager.getMainHandler();
        return mainHandler != null ? mainHandler : new Handler(Looper.getMainLooper());
    }

    /**
     * Back during polling: takes the result gate so this instance dispatches nothing more, closes
     * the screen, and hands polling to the static chain. Replies to queries already sent by the
     * instance then reach dispatch methods that drop them.
     */
    private void closeAndContinueOrderQueryAfterClosed() {
        if (!markPaymentResultHandled()) {
            return;
        }
        queryOrderStep = ORDER_STEP_QUERY;
        PaymentInfo paymentInfo = this.paymentInfo;
        String orderId = this.orderId;
        // ORDER_STEP_PAYMENT is used here as the number 1: after 3 queries polling resumes at
        // query 4, and with none sent it starts at 1. The next query is sent at once, without a
        // back-off wait.
        int nextQueryCount = Math.max(ORDER_STEP_PAYMENT, h5PayQueryCount + ORDER_STEP_PAYMENT);
        Logger.info(TAG, "closeAndContinueOrderQueryAfterClosed orderId:" + orderId + " count:" + nextQueryCount);
        finishPaymentActivity();
        queryOrderAfterClosed(paymentInfo, orderId, nextQueryCount);
    }

    /**
     * Returns true only to the first caller; clearing the handler also cancels pending retries and
     * the delayed intervalStart call.
     */
    private boolean markPaymentResultHandled() {
        if (paymentResultHandled) {
            return false;
        }
        paymentResultHandled = true;
        handler.removeCallbacksAndMessages(null);
        return true;
    }

    @Override
    @android.annotation.SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mIsResume = false;
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        configureSystemBars();
        // Order id and PaymentInfo come from the launching intent; PaymentInfo falls back to the
        // saved state bundle when the intent has none.
        orderId = getIntent().getStringExtra("OrderId");
        paymentInfo = getIntent().getParcelableExtra("PaymentInfo");
        if (orderId == null) {
            orderId = getIntent().getStringExtra("OrderId");
        }
        if (paymentInfo == null && bundle != null) {
            paymentInfo = (PaymentInfo) bundle.getParcelable("PaymentInfo");
        }
        // initWebView also reads payUrl from the intent, so it must run before loadUrl.
        webView = initWebView();
        setContentView(createContentView(webView));
        // Called after setContentView so the content view already exists when it is attached.
        SoftInputAdjuster.attach(this);
        loadUrl();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private WebView initWebView() {
        WebView wv = new WebView(this);
        wv.setFitsSystemWindows(true);
        // ORDER_STEP_FIRST is used here as the number 0, which as an ARGB colour is fully
        // transparent.
        wv.setBackgroundColor(ORDER_STEP_FIRST);
        wv.setScrollContainer(false);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setWebViewClient(new PaymentWebViewClient());
        WebSettings webSettings = wv.getSettings();
        // Needed for the InjectedObject bridge and for the intervalStart() call made by
        // evaluateJavascript.
        webSettings.setJavaScriptEnabled(true);
        // support localStorage
        webSettings.setDomStorageEnabled(true);

        webSettings.setDefaultFontSize(ContextHelper.INSTANCE.getDimensionSp(this, DimenIds.bamboo_sp_12));
        // 1 is WebView.LAYER_TYPE_SOFTWARE, so the page is drawn in software.
        wv.setLayerType(1, null);
        wv.addJavascriptInterface(new InjectedObject(), InjectedObject.class.getSimpleName());
        // Compatibility mode lets an https pay page load some http sub-resources instead of
        // blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Set as a side effect here; loadUrl, both in onCreate and after a page-requested restart,
        // reads this field.
        payUrl = getIntent().getStringExtra("data");
        return wv;
    }

    private void loadUrl() {
        // Tenpay pages need the Referer header from AppConfig on the first load too, and mark the
        // payment as weixin so later callback URLs are held back until onResume.
        if (isWeixinH5PayUrl(payUrl)) {
            mIsWeixinPay = true;
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", AppConfig.getInstance().getPayRefererHost());
            webView.loadUrl(payUrl, extraHeaders);
        } else {
            webView.loadUrl(payUrl);
        }
    }

    private boolean isPaymentAppUrl(String url) {
        return isAlipayUrl(url) || isWeixinUrl(url);
    }

    private boolean isAlipayUrl(String url) {
        // "alipay" also matches "alipays:", so any URL starting with "alipay" counts as a
        // wallet-app URL.
        return url.startsWith("alipays:") || url.startsWith("alipay");
    }

    private boolean isWeixinUrl(String url) {
        return url.startsWith("weixin:");
    }

    private boolean isWeixinH5PayUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("https://wx.tenpay.com");
    }

    /**
     * Returns true when an activity took the VIEW intent. On any failure it shows an install hint
     * and fails the payment before returning false, so the step stays unchanged.
     */
    private boolean openPaymentApp(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "No Activity found for payment url scheme: " + intent.getData().getScheme());
        } catch (Exception e) {
            Logger.warn(TAG, "Open payment url failed: " + e.getClass().getSimpleName() + ", " + e.getMessage());
        }
        handleOpenPaymentAppFail(url);
        return false;
    }

    private void handleOpenPaymentAppFail(String url) {
        // isPaymentAppUrl admits only these two kinds, so one branch always applies to a URL
        // coming from shouldOverrideUrlLoading.
        if (isAlipayUrl(url)) {
            showToast(getString(StringIds.renralix_game_sdk_pay_install_hint, getString(StringIds.renralix_game_sdk_pay_zhifubao)));
            dispatchPayFail(orderId, PaymentManager2.ALIPAY_OPEN_ERROR);
        } else if (isWeixinUrl(url)) {
            showToast(getString(StringIds.renralix_game_sdk_pay_install_hint, getString(StringIds.renralix_game_sdk_pay_wechat)));
            dispatchPayFail(orderId, PaymentManager2.WEIXIN_OPEN_ERROR);
        }
    }

    private void showToast(String message) {
        // Shows directly on the main thread and posts otherwise, because toasts must be shown from
        // the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ToastUtils.show(this, message);
        } else {
            runOnUiThread(() -> ToastUtils.show(WebViewActivity.this, message));
        }
    }

    private View createContentView(WebView webView) {
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.WHITE);
        content.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        confirmingView = createConfirmingView();
        // The overlay is added after the WebView so it is drawn on top and hides the page while
        // polling.
        content.addView(confirmingView, new FrameLayout.LayoutParams(-1, -1));
        applyStatusBarPaddingIfNeeded(content);
        return content;
    }

    private void configureSystemBars() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // Clears translucent and fullscreen flags so the white status bar with dark icons
        // (LIGHT_STATUS_BAR) sits above the content instead of over it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.WHITE);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        flags &= ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(flags);
    }

    private void applyStatusBarPaddingIfNeeded(FrameLayout content) {
        // Posted so it runs after layout, when the screen position is known.
        content.post(() -> {
            int statusBarHeight = getStatusBarHeight();
            if (statusBarHeight <= 0) {
                return;
            }
            int[] location = new int[2];
            content.getLocationOnScreen(location);
            // Pads only the part still under the status bar: with a 72 px bar, content at y 0 gets
            // 72 px, at y 30 gets 42 px, and at y 72 or below gets 0.
            int paddingTop = Math.max(0, statusBarHeight - location[1]);
            if (content.getPaddingTop() != paddingTop) {
                content.setPadding(
                        content.getPaddingLeft(),
                        paddingTop,
                        content.getPaddingRight(),
                        content.getPaddingBottom());
            }
        });
    }

    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension does not exist; ORDER_STEP_FIRST
        // stands for that 0, and the height is then 0, so no padding is applied.
        return resourceId <= ORDER_STEP_FIRST ? ORDER_STEP_FIRST : getResources().getDimensionPixelSize(resourceId);
    }

    private View createConfirmingView() {
        FrameLayout confirmingView = new FrameLayout(this);
        confirmingView.setBackgroundColor(Color.WHITE);
        confirmingView.setVisibility(View.GONE);

        LinearLayout centerContent = new LinearLayout(this);
        centerContent.setOrientation(LinearLayout.VERTICAL);
        centerContent.setGravity(Gravity.CENTER);

        ProgressBar progressBar = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        centerContent.addView(progressBar, progressParams);

        TextView textView = new TextView(this);
        textView.setText(StringIds.renralix_game_sdk_pay_confirming);
        textView.setTextColor(Color.rgb(68, 68, 68));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = getResources().getDimensionPixelSize(DimenIds.bamboo_dp_12);
        centerContent.addView(textView, textParams);

        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        confirmingView.addView(centerContent, centerParams);

        // The back button is the only control on the overlay and closes the screen while polling
        // continues in the background.
        View backButton = createConfirmingBackButton();
        int size = getResources().getDimensionPixelSize(DimenIds.bamboo_dp_67);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                size,
                size,
                Gravity.TOP | Gravity.START);
        confirmingView.addView(backButton, backParams);
        return confirmingView;
    }

    private View createConfirmingBackButton() {
        FrameLayout backButton = new FrameLayout(this);
        backButton.setClickable(true);
        backButton.setFocusable(true);
        backButton.setContentDescription(getString(StringIds.renralix_game_sdk_back));
        backButton.setOnClickListener(view -> closeAndContinueOrderQueryAfterClosed());

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(DrawableIds.renralix_payment_webview_back);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                getResources().getDimensionPixelSize(DimenIds.bamboo_dp_23),
                getResources().getDimensionPixelSize(DimenIds.bamboo_dp_23));
        imageParams.leftMargin = getResources().getDimensionPixelSize(DimenIds.bamboo_dp_20);
        imageParams.topMargin = getResources().getDimensionPixelSize(DimenIds.bamboo_dp_20);
        backButton.addView(imageView, imageParams);
        return backButton;
    }

    private void showConfirmingView() {
        // Posted to the UI thread because queryOrder can be reached from WebView's request thread.
        runOnUiThread(() -> {
            if (confirmingView != null) {
                confirmingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideConfirmingView() {
        // Only called from inside runOnUiThread, so it changes visibility directly.
        if (confirmingView != null) {
            confirmingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mIsResume = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResume = true;
        // Loads the callback page stashed while the user was away in the wallet app, and clears
        // the weixin flag so later callback URLs load normally.
        if (!TextUtils.isEmpty(weixinCallbackPage) && mIsWeixinPay) {
            webView.loadUrl(weixinCallbackPage);
            mIsWeixinPay = false;
        }
        weixinCallbackPage = null;
    }

    @Override
    protected void onDestroy() {
        // Stops pending retries and the intervalStart call; the static after-close polling uses
        // the SDK handler and is not affected.
        handler.removeCallbacksAndMessages(null);
        if (sslErrorDialog != null) {
            try {
                // Dismissing before super.onDestroy keeps the dialog from outliving its window.
                sslErrorDialog.dismiss();
            } catch (RuntimeException e) {
                Logger.warnWithThrowable(TAG, "关闭证书错误提示失败", e);
            }
            sslErrorDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        Logger.error(TAG, "onWindowFocusChanged: " + mHasFocus + " " + queryOrderStep);
        // PAYMENT means a wallet app was launched; focus coming back is taken as the user's
        // return, and polling starts once.
        if (mHasFocus && queryOrderStep == ORDER_STEP_PAYMENT) {
            queryOrder();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK. While polling, back closes and keeps polling in the
        // background; with no page history it cancels; otherwise it goes back one page. The key is
        // consumed in every case.
        if (keyCode == 4) {
            try {
                if (queryOrderStep == ORDER_STEP_QUERY) {
                    closeAndContinueOrderQueryAfterClosed();
                } else if (webView == null || !webView.canGoBack()) {
                    dispatchPayCancel(orderId);
                } else {
                    webView.goBack();
                }
            } catch (Exception exc) {
                Logger.logUnhandled(exc);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && permissions[0].equals("android.permission.READ_EXTERNAL_STORAGE")) {
            if (grantResults[0] == 0 && more_game_param != null) {
                more_game_param = null;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void finishPaymentActivity() {
        finishPaymentActivity(null);
    }

    private void finishPaymentActivity(String message) {
        // Guards against a second finish, since several paths can close the screen.
        if (!isFinishing()) {
            finish();
            overridePendingTransition(0, 0);
        }
        if (!TextUtils.isEmpty(message)) {
            // The toast is posted 300 ms later on the SDK handler with the SDK context so it still
            // shows after this activity is gone.
            SdkManager.getMainHandler().postDelayed(() -> ToastUtils.show(SdkManager.getInstance().getContext(), message), 300);
        }
    }

    private void handleWxPayResult(String str) {
        String substring = str.substring(str.indexOf("?"));
        HashMap<String, String> result_map = new HashMap<>();
        for (String param : substring.split("&")) {
            String[] key_value = param.split("=");
            if (key_value.length < 2 || TextUtils.isEmpty(key_value[ORDER_STEP_PAYMENT])) {
                Logger.info(TAG, "handleWxPayResult:" + key_value[ORDER_STEP_FIRST] + "invalid");
                result_map.put(key_value[ORDER_STEP_FIRST], "");
            } else {
                result_map.put(key_value[ORDER_STEP_FIRST], key_value[ORDER_STEP_PAYMENT]);
            }
        }
        if ("1".equals(result_map.get("result"))) {
            dispatchPayComplete(orderId);
        } else {
            dispatchPayFail(orderId, PaymentManager2.PAY_FAIL);
        }
    }
}
