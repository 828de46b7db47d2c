/*
 * Starts an Alipay or WeChat payment for an order and turns the outcome into PaymentManager2's
 * payComplete, payCancel or payFail callbacks. Alipay runs on a worker thread, and its result Map
 * is handed to a main-looper Handler, which on success starts queryOrderStatus. WeChat sends a
 * PayReq and registers a ResumeCallback that starts the same query when a matching activity
 * resumes. queryOrderStatus polls the server, retrying through a static retryCount shared by every
 * instance, and picks the final outcome from the returned state.
 */
package app.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.lorritix.moto.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.account.ActivityUtils;
import app.account.BackKeyListener;
import app.account.SdkManager;

import app.cps.JsonHelper;
import app.cps.ToastUtils;

import app.pay2.PayRequests;

import http.ResponseCallback;

import log.Logger;

import model.PayError;

import java.util.Map;
import java.util.Set;

public class PaymentLauncher {
    /**
     * Set by payWithAlipay and read later by the handler and reportFailure; a second payWithAlipay
     * call before the first finishes overwrites both fields.
     */
    private PaymentInfo paymentInfo;
    private String orderId;
    /**
     * Bound to the main looper, so handleMessage and the posted reportFailure run on the UI thread
     * even when sent from the Alipay worker thread. Only msg.obj being a Map is checked; msg.what
     * is not inspected.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.error("Pay", "handleMessage: " + msg);
            if (msg.obj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> result = (Map<String, String>) msg.obj;

                String userID = "";
                String resultStatus = "";
                String memo = "";

                // 判断resultStatus 为9000则代表支付成功
                Set<String> keySet = result.keySet();
                // Only three keys are read. memo becomes the PayError message on failure, and any
                // absent key leaves its empty-string default.
                for (String key : keySet) {
                    if (TextUtils.equals(key, "resultStatus")) {
                        resultStatus = result.get(key);
                    } else if (TextUtils.equals(key, "result")) {
                        userID = result.get(key);
                    } else if (TextUtils.equals(key, "memo")) {
                        memo = result.get(key);
                    }
                }

                if ("9000".equals(resultStatus)) {
                    // 以服务端订单状态为准
                    Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
                    // Resets the shared counter so this query chain gets its full five retries.
                    retryCount = 0;
                    queryOrderStatus(activity, paymentInfo, orderId);
                } else {
                    if ("6001".equals(resultStatus)) {
                        // 用户中途取消
                        PaymentManager2 paymentManager = PaymentManager.getInstance().getPaymentSdk();
                        paymentManager.payCancel(paymentInfo, orderId);
                    } else {
                        PayError payError = new PayError(15, memo);
                        PaymentManager2 paymentManager = PaymentManager.getInstance().getPaymentSdk();
                        paymentManager.payFail(paymentInfo, orderId, payError);
                    }
                }
            }
        }
    };

    /**
     * Static, so it is shared by every PaymentLauncher and every query chain. It is reset to 0
     * before each new chain starts and when a chain gives up.
     */
    private static int retryCount;

    /**
     * Asks the server for the order state using info's cp order id; orderId is only passed on to
     * the outcome callbacks. Each final outcome callback fires only while payStarted is false.
     */
    private void queryOrderStatus(final Activity activity, final PaymentInfo info, final String orderId) {
        PayRequests.queryOrderStatus(info, info.getCpOrderId(), new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                Logger.error("Pay", "orderQuery: " + PaymentManager.getInstance().getPaymentSdk().payStarted);
                JsonHelper jh = new JsonHelper(response);
                // States 2 and 5 complete the payment. State 7 shows the delivery-failure toast on
                // the UI thread and then also completes. Any other value, including -1, schedules
                // another query.
                int result = jh.getObject("data").getInt("state", -1);
                if (result == 2 || result == 5) {
                    if (!PaymentManager.getInstance().getPaymentSdk().payStarted) {
                        PaymentManager.getInstance().getPaymentSdk().payComplete(info, orderId);
                    }
                } else {
                    if (result == 7) {
                        activity.runOnUiThread(() -> ToastUtils.showToast(activity,
                                activity.getString(StringIds.renralix_game_sdk_pay_deliver_fail)));
                        if (!PaymentManager.getInstance().getPaymentSdk().payStarted) {
                            PaymentManager.getInstance().getPaymentSdk().payComplete(info, orderId);
                        }
                    } else {
                        // Example: retryCount goes from 0 to 5 over five rescheduled queries 1300
                        // ms apart, so a sixth non-final answer, about 6.5 s after the first, ends
                        // the chain with PayError 16.
                        if (retryCount < 5) {
                            retryCount++;
                            new Handler(Looper.getMainLooper()).postDelayed(() ->
                                    queryOrderStatus(activity, info, orderId), 1300);
                        } else {
                            retryCount = 0;
                            PayError payError = new PayError(16, "支付失败");
                            if (!PaymentManager.getInstance().getPaymentSdk().payStarted) {
                                PaymentManager.getInstance().getPaymentSdk().payFail(info, orderId, payError);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFail(final int code, final String message) {
                // Network or server failures draw on the same five-retry budget as non-final
                // states, sharing retryCount with them.
                if (retryCount < 5) {
                    retryCount++;
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                            queryOrderStatus(activity, info, orderId), 1300);
                } else {
                    retryCount = 0;

                    if (!PaymentManager.getInstance().getPaymentSdk().payStarted) {
                        PayError payError = new PayError(16, "订单查询失败");
                        PaymentManager.getInstance().getPaymentSdk().payFail(info, orderId, payError);
                    }
                }
            }
        });
    }

    /**
     * Used after WeChat hands off. When an activity whose class name contains "renralix" or "bamboo"
     * resumes, the order is queried once.
     */
    class ResumeCallback extends BackKeyListener {
        private PaymentInfo paymentInfo;
        private String orderId;

        public ResumeCallback(PaymentInfo paymentInfo, String orderId) {
            this.paymentInfo = paymentInfo;
            this.orderId = orderId;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String className = activity.getClass().getName();
            if (className.contains("renralix") || className.contains("bamboo")) {
                // The query runs 1500 ms after the resume. The listener unregisters at once, so
                // later resumes do not start another chain.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    retryCount = 0;
                    queryOrderStatus(activity, paymentInfo, orderId);
                }, 1500);
                SdkManager.getInstance().unregisterListener(ResumeCallback.this);
            }
        }
    }

    /**
     * Runs on the thread started by payWithAlipay because payV2 blocks until the Alipay flow
     * returns. The order is stored in the order DB before the SDK is called, so it is recorded
     * even if payV2 throws.
     */
    private void runAlipayTask(final Activity activity, PaymentInfo paymentInfo, String orderId, final String orderInfo) {
        try {
            if (!ActivityUtils.isValid(activity)) {
                showError("调用支付宝SDK前Activity已失效");
                return;
            }
            PaymentManager.getInstance().getPaymentSdk().getOrderDb(activity.getApplicationContext()).insertOrder(paymentInfo, orderId);

            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(orderInfo, false);

            if (result == null) {
                showError("支付宝SDK返回空结果");
                return;
            }

            // The result map goes to the main-looper handler rather than being handled here, so
            // the outcome callbacks run on the UI thread.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = result;
            handler.sendMessage(msg);
        } catch (Exception e) {
            Logger.logUnhandled(e);
            showError("调用支付宝SDK异常: " + e.getMessage());
        }
    }

    /**
     * Uses the fields set by payWithAlipay, not the arguments given to runAlipayTask; for a single
     * payment they hold the same values.
     */
    private void reportFailure() {
        PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, orderId, PaymentManager2.ALIPAY_OPEN_ERROR);
    }

    /**
     * Logs on the calling thread but reports the failure through the handler, so payFail runs on
     * the main thread.
     */
    private void showError(String msg) {
        Logger.error("Pay", msg);
        handler.post(this::reportFailure);
    }

    /**
     * Stores the order in fields first, since the handler and reportFailure read them later, and
     * then runs runAlipayTask on a new thread. An invalid current activity fails at once without
     * starting the thread.
     */
    public void payWithAlipay(final PaymentInfo paymentInfo, final String orderId, final String orderInfo) {
        this.paymentInfo = paymentInfo;
        this.orderId = orderId;
        final Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        if (!ActivityUtils.isValid(activity)) {
            showError("发起支付宝支付时Activity已失效");
            return;
        }
        Runnable payRunnable = () -> runAlipayTask(activity, paymentInfo, orderId, orderInfo);
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Builds a WeChat PayReq from the server's payInfo JSON, copying appid, noncestr, package,
     * partnerid, prepayid, sign and timestamp into the matching fields. On a true return from
     * sendReq, the order is stored, a ResumeCallback is registered to query the order on resume,
     * and the order is also placed in WXPayEntryActivity's static fields.
     */
    public void payWithWechat(final PaymentInfo paymentInfo, final String orderId, String payInfo) {
        try {
            // The app id is the one the server signed this order for.
            JsonHelper json = new JsonHelper(payInfo);
            IWXAPI api = WXAPIFactory.createWXAPI(SdkManager.getInstance().getContext(), json.getString("appid"));
            api.registerApp(json.getString("appid"));
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.nonceStr = json.getString("noncestr");
            req.packageValue = json.getString("package");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.sign = json.getString("sign");
            req.timeStamp = json.getString("timestamp");
            if (api.sendReq(req)) {
                Context context = SdkManager.getInstance().getModuleManager().getCurrentActivity();
                PaymentManager.getInstance().getPaymentSdk().getOrderDb(context.getApplicationContext()).insertOrder(paymentInfo, orderId);
                SdkManager.getInstance().registerListener(new ResumeCallback(paymentInfo, orderId));
                WXPayEntryActivity.paymentInfo = paymentInfo;
                WXPayEntryActivity.orderId = orderId;
            } else {
                PayError payError = new PayError(15, "");
                PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, orderId, payError);
            }
        } catch (Exception e) {
            PayError payError = new PayError(15, e.getMessage());
            PaymentManager.getInstance().getPaymentSdk().payFail(paymentInfo, orderId, payError);
        }
    }
}
