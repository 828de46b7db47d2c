/*
 * Drives the payment window for one game context. showPayList starts a session. A chain of shield
 * checks ("pay", then "alipay", then "wxpay", via ChannelCheckCallback, AlipayFallbackCallback and
 * probeWxPay) decides which wallets to hide. The channel list is then fetched, filtered and shown
 * in the pay fragment. Picking a channel goes through PayUrlFlowListener and PayUrlCallback to
 * handlePayUrlResponse, which starts the matching launcher or an H5 page. All steps share
 * currentSessionId and destroyed: every asynchronous callback first checks isCurrentSession, so
 * only the latest session on a live manager acts.
 */
package com.selteto.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import app.account.ActivityUtils;
import app.account.LoginCallback;
import app.account.SdkManager;

import com.selteto.ui.manager.FragmentUiManager;

import app.cps.ShieldConfigManager;
import app.cps.ToastUtils;

import app.crashlog.ErrorReporter;

import agreement.ui.PayFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import log.Logger;

import model.PayError;

import http.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.pay.ChannelInfo;
import app.pay.PaymentManager2;
import app.pay.PaymentInfo;
import app.pay.PaymentLauncher;
import app.pay.PaymentManager;
import app.pay.StringIds;
import app.pay.StringResources;

import app.pay2.PayRequests;

/**
 * Manage the pay dialog of the game view
 */
public class PayWindowManager {
    private Context context;
    private LoginCallback payListener;
    private final HashMap<String, HashMap<String, Object>> cache;
    private Stack<Object> pendingObjects;
    /**
     * Set once by destroy and never reset; once true, isCurrentSession rejects every session, so
     * late callbacks do nothing.
     */
    private boolean destroyed;
    private boolean active = true;
    /**
     * Id of the latest showPayList call; callbacks carry the id they started with and act only
     * while it still matches this value.
     */
    private String currentSessionId;

    public PayWindowManager(Context context) {
        log.Logger.info("GameWindowManager", "GameWindowManager construction");
        this.context = context;
        this.pendingObjects = new Stack<Object>();
        this.cache = new HashMap<String, HashMap<String, Object>>(4);
    }

    /**
     * Display message prompt
     */
    public void displayMessage(String message) {
        showToast(message);
    }

    /**
     * show payment list
     *
     * @param payListener
     */
    public void showPayList(final PaymentInfo paymentInfo, final LoginCallback payListener) {
        // Entry point of the flow. The listener is stored even when paymentInfo is null; in that
        // case no session starts and nothing is reported beyond the log line.
        log.Logger.info("GameWindowManager", "showPayList");
        long startTime = SystemClock.elapsedRealtime();
        Logger.info("PayPerf", "payment.show_pay_list.start cpOrderId="
                + (paymentInfo == null ? "" : paymentInfo.getCpOrderId())
                + ", money=" + (paymentInfo == null ? 0 : paymentInfo.getMoney())
                + ", thread=" + Thread.currentThread().getName());
        this.payListener = payListener;
        if (paymentInfo == null) {
            Logger.info("PayPerf", "payment.show_pay_list.abort_null total="
                    + (SystemClock.elapsedRealtime() - startTime) + "ms");
            return;
        }

        // The previous session's pay listener is removed from FragmentUiManager before the id is
        // replaced; callbacks of that session then also fail isCurrentSession.
        if (null != currentSessionId)
            FragmentUiManager.removePayListener(currentSessionId);

        // A fresh random UUID per call means any reply from an earlier call, even for the same
        // order, no longer matches currentSessionId.
        currentSessionId = UUID.randomUUID().toString();
        final String sessionId = currentSessionId;
        requestPayChannels(paymentInfo, sessionId, startTime);
    }

    private void showPayFragment(final PaymentInfo paymentInfo,
                                 final List<PayFragment.PayChannelOption> payChannels,
                                 final String sessionId,
                                 long startTime) {
        // Ignore callbacks of a destroyed or replaced session
        if (!isCurrentSession(sessionId)) {
            return;
        }
        Logger.info("PayPerf", "payment.fragment.show.start total="
                + (SystemClock.elapsedRealtime() - startTime) + "ms, count="
                + (payChannels == null ? 0 : payChannels.size())
                + ", thread=" + Thread.currentThread().getName());

        // paymentInfo is non-null here because showPayList stops on null before any session
        // starts. The fragment gets the session id, the name from productName and the amount in
        // fen.
        Bundle args = new Bundle();
        args.putString("arg_pay_session_id", sessionId);
        args.putString("arg_product_name", productName(paymentInfo));
        args.putInt("arg_money_fen", paymentInfo.getMoney());
        // The prebuilt options go to PayUrlFlowListener, which hands them to the fragment in
        // loadChannels and creates an order when one is chosen.
        PayFragment.PayHandler payListener = new PayUrlFlowListener(this, startTime, payChannels, sessionId, paymentInfo);
        // The lambda is the timeout callback; it reports a failure only if this session is still
        // current when it runs.
        FragmentUiManager.showPayList(context, args, payListener,
                () -> onPayWindowTimeout(sessionId, paymentInfo));
    }

    private void showToast(String message) {
        ToastUtils.show(context, message);
    }

    private void reportPayFailure(PaymentInfo paymentInfo, String message) {
        // A null or empty message falls back to the localized generic pay-fail string, which is
        // both shown and sent with error code 15.
        if (message == null || message.isEmpty()) {
            message = StringResources.getString(StringIds.renralix_game_sdk_pay_fail);
        }
        showToast(message);
        PayError err = new PayError(15, message);
        PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, "", err);
    }

    private void reportPaymentDisabled(PaymentInfo paymentInfo, String message) {
        // The toast text is fixed; the message argument only travels inside the PayError with code
        // 84.
        showToast("当前支付功能暂不可用");
        PayError err = new PayError(84, message);
        PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, "", err);
    }

    private void handlePayUrlResponse(ChannelInfo info, PaymentInfo paymentInfo, String json,
                                      PayFragment.PayResultListener payResultListener) {
        // Expects a body whose data object holds order_id and rsp, and the channel name decides
        // how rsp is used. For wxpay_app and alipay_app, rsp goes to the matching PaymentLauncher
        // call. For any other channel, an rsp of "success" completes the order at once; otherwise
        // rsp is opened as an H5 page URL. Missing fields read as empty strings through optString.
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject orderData = jsonObject.optJSONObject("data");
            if (orderData != null) {
                String orderId = orderData.optString("order_id");
                String rsp = orderData.optString("rsp");

                if ("wxpay_app".equals(info.getName())) {
                    new PaymentLauncher().payWithWechat(paymentInfo, orderId, rsp);
                    payResultListener.onPayResult(true, null);
                } else if ("alipay_app".equals(info.getName())) {
                    new PaymentLauncher().payWithAlipay(paymentInfo, orderId, rsp);
                    payResultListener.onPayResult(true, null);
                } else {
                    // For example, a channel named card with rsp "success" calls payComplete with
                    // order_id and never opens a page.
                    if ("success".equals(rsp)) {
                        PaymentManager.getInstance().getPaymentSdk().payComplete(paymentInfo, orderId);
                        payResultListener.onPayResult(true, null);
                    } else if (openH5Pay(rsp, paymentInfo, orderId)) {
                        payResultListener.onPayResult(true, null);
                    } else {
                        // When openH5Pay returns false, the order fails with PAY_FAIL and the
                        // listener receives true together with the window-open failure text.
                        PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, orderId, PaymentManager2.PAY_FAIL);
                        payResultListener.onPayResult(true, "支付窗口打开失败");
                    }
                }
                return;
            }
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }

        // Reached when the body is not JSON or has no data object: the order fails with
        // PARAMS_ERROR_HINT and the listener gets false with the order-create-fail string.
        PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, "",
                PaymentManager2.PARAMS_ERROR_HINT);
        payResultListener.onPayResult(false, StringResources.getString(StringIds.renralix_game_sdk_order_create_fail));
    }

    private boolean isCurrentSession(String sessionId) {
        // False after destroy, for a null id, and for any id other than the one set by the latest
        // showPayList.
        return !destroyed && sessionId != null && sessionId.equals(currentSessionId);
    }

    private void onPayWindowTimeout(String sessionId, PaymentInfo paymentInfo) {
        // Timeout callbacks from a replaced or destroyed session are ignored, so they cannot fail
        // the current order.
        if (!isCurrentSession(sessionId)) {
            return;
        }
        reportPayFailure(paymentInfo, "支付窗口打开失败");
    }

    /**
     * 启动支付界面
     */
    boolean openH5Pay(String url, PaymentInfo paymentInfo, String orderId) {
        // Returns true only when the page was started; a missing or dead current activity returns
        // false without recording the order.
        Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        if (ActivityUtils.isAlive(activity)) {
            try {
                Logger.info("GameWindowManager", "showWebViewActivity " + activity);
                // The order is written to the order database before the activity starts; a
                // RuntimeException from either step returns false.
                PaymentManager.getInstance().getPaymentSdk().getOrderDb(context).insertOrder(paymentInfo, orderId);
                Intent intent = new Intent(activity, WebViewActivity.class);
                // The URL travels as the data extra, along with both order ids and the PaymentInfo
                // itself.
                intent.putExtra("data", url);
                intent.putExtra("CpOrderId", paymentInfo.getCpOrderId());
                intent.putExtra("OrderId", orderId);
                intent.putExtra("PaymentInfo", paymentInfo);
                activity.startActivity(intent);
            } catch (RuntimeException e) {
                Logger.warnWithThrowable("GameWindowManager", "H5 支付页面启动失败", e);
                return false;
            }
            // A failure of the transition override is only logged; the page has already started,
            // so the result stays true.
            try {
                activity.overridePendingTransition(0, 0);
            } catch (RuntimeException e) {
                Logger.warnWithThrowable("GameWindowManager", "H5 支付页面过渡动画失败", e);
            }
            return true;
        }
        return false;
    }

    public void destroy() {
        log.Logger.info("GameWindowManager", "destroy");
        // Repeated calls return at once; the first marks destroyed, which already turns every
        // pending callback into a no-op through isCurrentSession.
        if (destroyed) {
            return;
        } else
            destroyed = true;
        runOnMainThread();
        if (this.pendingObjects != null) {
            this.pendingObjects.empty();
            this.pendingObjects = null;
        }
        // 清理缓存
        this.cache.clear();
        // The current session's listener is removed from FragmentUiManager and the id is cleared,
        // so no later callback can match it.
        String sessionId = currentSessionId;
        if (sessionId != null) {
            FragmentUiManager.removePayListener(sessionId);
            currentSessionId = null;
        }
    }

    /**
     * 确保内部Runnable都在主线程执行
     */
    public void runOnMainThread() {
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                noop();
            }
        };
        Thread thread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == thread) {
            // 可以直接执行
            wrapper.run();
        } else {
            // 不在主线程，post封装的Runnable到主线程执行，然后返回
            SdkManager.getMainHandler().post(wrapper);
        }
    }

    private void noop() {
    }

    /**
     * 请求支付渠道，
     */
    private void loadChannelList(PaymentInfo paymentInfo, final String sessionId,
                                 final long startTime,
                                 final boolean hideAlipay, final boolean hideWxPay) {
        // Checked before the network request, so a replaced or destroyed session does not start a
        // fetch.
        if (!isCurrentSession(sessionId)) {
            return;
        }
        // startedAt times this request alone, while startTime, carried from showPayList, times the
        // whole flow; both appear in the PayPerf logs.
        final long startedAt = SystemClock.elapsedRealtime();
        Logger.info("PayPerf", "payment.channel_list.start sessionId=" + sessionId);
        new PayRequests().fetchChannelList(paymentInfo, new ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.info("PayPerf", "payment.channel_list.success cost="
                        + (SystemClock.elapsedRealtime() - startedAt) + "ms, total="
                        + (SystemClock.elapsedRealtime() - startTime) + "ms, jsonLength="
                        + (data == null ? 0 : data.length()));
                // Checked again because the reply arrives later, by which time showPayList may
                // have been called again or destroy may have run.
                if (!isSessionActive(PayWindowManager.this, sessionId)) {
                    Logger.info("PayPerf", "payment.channel_list.ignore_old_session sessionId=" + sessionId);
                    return;
                }
                filterAndShowChannels(paymentInfo, sessionId, startTime, data, hideAlipay, hideWxPay);
            }

            @Override
            public void onFail(int code, String msg) {
                Logger.info("PayPerf", "payment.channel_list.fail cost="
                        + (SystemClock.elapsedRealtime() - startedAt) + "ms, total="
                        + (SystemClock.elapsedRealtime() - startTime) + "ms, code="
                        + code + ", msg=" + msg);
                if (!isSessionActive(PayWindowManager.this, sessionId)) {
                    return;
                }
                // Network failures show and report msg, or the generic pay-fail text when msg is
                // empty.
                reportPayFailure(paymentInfo, msg);
            }
        });
    }

    private List<PayFragment.PayChannelOption> toChannelItems(List<ChannelInfo> channels) {
        // Null or empty input gives null, not an empty list, which filterAndShowChannels treats as
        // having no channels.
        if (channels == null || channels.isEmpty())
            return null;
        List<PayFragment.PayChannelOption> list = new ArrayList<PayFragment.PayChannelOption>(channels.size());
        for (ChannelInfo channel : channels) {
            list.add(new PayFragment.PayChannelOption(channel.getName(), channel.getTitle(), channel.getIcon()));
        }
        return list;
    }

    private List<ChannelInfo> parseChannelList(String json) {
        try {
            // Returns null when the text is not JSON, has no data object, or data has no list
            // array; an empty list array gives an empty list. Non-object entries are skipped, and
            // a missing icon, name or title reads as an empty string.
            JSONObject jsonObject = new JSONObject(json);
            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (dataObject != null) {
                JSONArray array = dataObject.optJSONArray("list");
                if (array == null)
                    return null;

                List<ChannelInfo> channelList = new ArrayList<ChannelInfo>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        ChannelInfo info = new ChannelInfo();
                        info.setIcon(obj.optString("icon"));
                        info.setName(obj.optString("name"));
                        info.setTitle(obj.optString("title"));
                        channelList.add(info);
                    }

                }
                return channelList;
            } else {
                // Only the missing-data case is sent to ErrorReporter, with the raw body; a JSON
                // error is logged instead.
                ErrorReporter.reportError("RenralixPayment", "parserPayChannel", "支付渠道为空  " + json);
            }
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        return null;
    }

    private void requestPayChannels(final PaymentInfo paymentInfo,
                                    final String sessionId,
                                    final long startTime) {
        // Starts the shield-check chain: ChannelCheckCallback handles the "pay" result and, if
        // payment is not shielded, moves on to the alipay and wxpay checks.
        ShieldConfigManager.getInstance().checkShield("pay", new ChannelCheckCallback(this, sessionId, paymentInfo, startTime));
    }

    private void probeWxPay(final PaymentInfo paymentInfo,
                            final String sessionId,
                            final long startTime,
                            final boolean hideAlipay) {
        // The wxpay check result becomes hideWxPay directly; a failed check hides wxpay, the same
        // rule AlipayFallbackCallback applies to alipay.
        ShieldConfigManager.getInstance().checkShield("wxpay", new ShieldConfigManager.ShieldCallback() {
            @Override
            public void onResult(boolean b) {
                loadChannelList(paymentInfo, sessionId, startTime, hideAlipay, b);
            }

            @Override
            public void onFail(int i, String s) {
                loadChannelList(paymentInfo, sessionId, startTime, hideAlipay, true);
            }
        });
    }

    private String productName(PaymentInfo paymentInfo) {
        // A non-empty item name wins, then the description, and the result is never null; for
        // example, an empty item name with description "Gold" yields "Gold".
        if (paymentInfo == null) {
            return "";
        }
        String itemName = paymentInfo.getItemName();
        if (itemName != null && !itemName.isEmpty()) {
            return itemName;
        }
        String description = paymentInfo.getDescription();
        return description != null ? description : "";
    }

    private void filterAndShowChannels(PaymentInfo paymentInfo, String sessionId, long startTime,
                                       String json, boolean hideAlipay, boolean hideWxPay) {
        long parseStart = SystemClock.elapsedRealtime();
        // A null parse result skips filtering and ends in reportPaymentDisabled below.
        List<ChannelInfo> all = parseChannelList(json);
        List<ChannelInfo> channels = all;
        if (all != null) {
            List<ChannelInfo> filtered = new ArrayList<ChannelInfo>(all.size());
            for (ChannelInfo channel : all) {
                String ch = channel.getName();
                boolean skip = false;
                // Both the plain and the _app name of each wallet are filtered. For example,
                // alipay_app, wxpay and card with hideAlipay true and hideWxPay false leave wxpay
                // and card.
                if (("alipay".equals(ch) || "alipay_app".equals(ch)) && hideAlipay) skip = true;
                if (("wxpay".equals(ch) || "wxpay_app".equals(ch)) && hideWxPay) skip = true;
                if (!skip) filtered.add(channel);
            }
            channels = filtered;
        }
        List<PayFragment.PayChannelOption> payChannels = toChannelItems(channels);
        Logger.info("PayPerf", "payment.channel_list.parse cost="
                + (SystemClock.elapsedRealtime() - parseStart) + "ms, count="
                + (payChannels == null ? 0 : payChannels.size()));
        // An empty result, whether every channel was hidden or none were parsed, reports payment
        // as disabled instead of opening an empty window.
        if (payChannels != null && !payChannels.isEmpty()) {
            showPayFragment(paymentInfo, payChannels, sessionId, startTime);
        } else {
            reportPaymentDisabled(paymentInfo, "PaymentDisabled");
        }
    }

    /**
     * These package-level static bridges let the callback classes in this package reach the
     * private instance methods; each one just forwards its arguments.
     */
    static void reportPayFailureFrom(PayWindowManager manager, PaymentInfo paymentInfo, String message) {
        manager.reportPayFailure(paymentInfo, message);
    }

    static boolean isSessionActive(PayWindowManager manager, String sessionId) {
        return manager.isCurrentSession(sessionId);
    }

    static void handlePayUrlResponseFrom(PayWindowManager manager, ChannelInfo info, PaymentInfo paymentInfo,
                                         String json, PayFragment.PayResultListener payResultListener) {
        manager.handlePayUrlResponse(info, paymentInfo, json, payResultListener);
    }

    static void loadChannelListFrom(PayWindowManager manager, PaymentInfo paymentInfo,
                                    String sessionId, long startTime, boolean hideAlipay, boolean hideWxPay) {
        manager.loadChannelList(paymentInfo, sessionId, startTime, hideAlipay, hideWxPay);
    }

    static void reportPaymentDisabledFrom(PayWindowManager manager, PaymentInfo paymentInfo, String message) {
        manager.reportPaymentDisabled(paymentInfo, message);
    }

    static void filterAndShowChannelsFrom(PayWindowManager manager, PaymentInfo paymentInfo, String sessionId,
                                          long startTime, String json, boolean hideAlipay, boolean hideWxPay) {
        manager.filterAndShowChannels(paymentInfo, sessionId, startTime, json, hideAlipay, hideWxPay);
    }

    /**
     * Receives hideAlipay from the alipay check and starts the wxpay check with it.
     */
    static void requestWxPayFrom(PayWindowManager manager, PaymentInfo paymentInfo, String sessionId,
                                 long startTime, boolean hideAlipay) {
        manager.probeWxPay(paymentInfo, sessionId, startTime, hideAlipay);
    }
}
