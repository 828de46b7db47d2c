/*
 * Runs payments and reports their outcome to a stored LoginCallback. init stores that callback and
 * the application, starts the payment setup and asks the server about orders left in the local
 * order database; enable must run before pay does anything. pay records the request, swaps in a
 * new pay window and either shows the channel list or, in pay-test mode, creates an order at once.
 * payCancel, payComplete, completeLocalOrder and payFail notify the callback first, then delete
 * the stored order and tear down the window and database helper.
 */
package app.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selteto.payment.ui.PayWindowManager;

import app.crashlog.ErrorReporter;

import app.account.AppConfig;
import app.account.LoginCallback;

import app.cps.JsonHelper;

import app.pay2.PayRequests;

import http.HttpClient;
import http.ResponseCallback;

import log.Logger;

import model.PayError;
import model.PayResult;

import sdk.payment.order.OrderDbHelper;

import setup.PaySdkInitializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 支付管理类
public  class PaymentManager2  {
    /**
     * The single pay window. pay destroys the previous one before making a new one, destroy sets
     * it to null, and replayLocalOrders treats null as no payment on screen.
     */
    private PayWindowManager payWindow;
    /**
     * Error values handed to the callback. Each pairs a numeric code with a message that
     * StringResources looks up when the class is loaded; PARAMS_ERROR and PARAMS_ERROR_HINT share
     * one message but carry codes 1 and 5.
     */
    public static final PayError PAY_FAIL = new PayError(
            15,
            StringResources.getString(StringIds.renralix_game_sdk_pay_fail));
    public static final PayError PARAMS_ERROR = new PayError(
            1,
            StringResources.getString(StringIds.renralix_game_sdk_params_error));
    public static final PayError PARAMS_ERROR_HINT = new PayError(
            5,
            StringResources
                    .getString(StringIds.renralix_game_sdk_params_error));
    public static final PayError NONAGE = new PayError(100,
            StringResources.getString(StringIds.renralix_game_sdk_pay_nonage_hint));
    public static final PayError PAY_AUTH_HINT = new PayError(101,
            StringResources.getString(StringIds.renralix_game_sdk_pay_auth_hint));
    public static final PayError ALIPAY_OPEN_ERROR = new PayError(102, StringResources.getString(
            StringIds.renralix_game_sdk_open_alipay_error));
    public static final PayError WEIXIN_OPEN_ERROR = new PayError(103, StringResources.getString(
            StringIds.renralix_game_sdk_open_weixin_error));

    /**
     * Receives the reported results. Results go to whichever callback init or pay set last.
     */
    private LoginCallback payCallback;
    /**
     * Created empty by enable and appended to on each pay call. replayLocalOrders compares against
     * its last entry.
     */
    public List<PaymentInfo> orders;
    private OrderDbHelper orderDb;

    public boolean payStarted;
    public boolean initialized = false;
    /**
     * Static so callbacks can reach the order database. It is set by init and again by each pay
     * call from the activity.
     */
    public static Application application;

    /**
     * The callback and the application are assigned before the replay starts because the replay
     * uses both. init does not set initialized; that is left to enable.
     */
    public void init(Context context, LoginCallback poui) {
        payCallback = poui;
        application = (Application) context.getApplicationContext();
        PaySdkInitializer.getInstance().init(context);
        replayLocalOrders();
    }

    /**
     * Orders still stored never got a result (the app went away during payment). Each one is asked
     * about again; a paid one is completed through completeLocalOrder on the main thread unless the
     * open pay window belongs to another order, and any other case leaves it stored for the next
     * time.
     */
    private void replayLocalOrders() {
        // Each stored order gets its own query task on the HTTP executor, so the queries run off
        // the calling thread and may answer in any order.
        for (OrderDbHelper.OrderInfo order : getOrderDb(application).queryAllOrders()) {
            HttpClient.getExecutor().submit(() -> PayRequests.queryOrder(order.orderId, new ResponseCallback() {
                @Override
                public void onSuccess(String body) {
                    if (new JsonHelper(body).getObject("data").getInt("is_pay", -1) == 1) {
                        // Posting to the main looper makes the window check, the completion and
                        // its callback run on the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Completes the order when no window is open, or when the last entry
                            // of orders has the same cpOrderId. equals is called on the stored
                            // cpOrderId, which must not be null here.
                            if (payWindow == null || order.cpOrderId.equals(orders.get(orders.size() - 1).getCpOrderId())) {
                                completeLocalOrder(order.cpOrderId, order.orderId);
                            }
                        });
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    Logger.warn("PaymentManager", "replay query failed: " + code + " " + msg);
                }
            }));
        }
    }

    /**
     * Creates the helper once per manager until destroy closes it. The application context is used
     * so the helper does not keep an activity alive.
     */
    public OrderDbHelper getOrderDb(Context context) {
        if (orderDb == null) {
            orderDb = new OrderDbHelper(context.getApplicationContext());
        }
        return orderDb;
    }

    /**
     * Fills only the first two values, sets the currency to CNY and leaves the rest empty or zero.
     * It is used when no PaymentInfo or stored row is available.
     */
    public PayResult buildBlankResult(String orderId, String customInfo) {
        return new PayResult(orderId, customInfo, "", "CNY",
                "", "", "", 0);
    }

    /**
     * Returns null and reports the error when paymentInfo is null. The second value is productId,
     * or cpOrderId when productId is null or empty; for example, productId "" and cpOrderId "A1"
     * give "A1".
     */
    public PayResult buildResult(PaymentInfo paymentInfo, String orderNo) {
        if (paymentInfo == null) {
            ErrorReporter.reportError("DemoPayment", "PaymentResult_create", "PaymentInfo为空");
            return null;
        }
        return new PayResult(
                paymentInfo.getCpOrderId(),
                firstNonEmpty(paymentInfo.getProductId(), paymentInfo.getCpOrderId()),
                orderNo,
                paymentInfo.getProductDesc(),
                "CNY",
                paymentInfo.getDescription(),
                paymentInfo.getItemName(),
                paymentInfo.getNotifyUrl(),
                paymentInfo.getOrderNo(),
                paymentInfo.getMoney(),
                paymentInfo.getProductType(),
                paymentInfo.getCallbackInfo()
        );
    }

    public PayResult buildResultFromOrder(OrderDbHelper.OrderInfo order, String orderNo) {
        if (order == null) {
            ErrorReporter.reportError("DemoPayment", "PaymentResult_create", "PaymentInfo为空");
            return null;
        }
        return new PayResult(
                order.cpOrderId,
                firstNonEmpty(order.gameCpOrderId, order.cpOrderId),
                orderNo,
                order.extra,
                "CNY",
                order.itemId,
                order.itemName,
                order.roleId,
                order.serviceId,
                order.money,
                order.coin,
                order.paymentMethod
        );
    }

    /**
     * Treats null and the empty string alike: (null, "x") and ("", "x") give "x", and ("p", "x")
     * gives "p". The fallback is returned as is, even when it is null or empty too.
     */
    private String firstNonEmpty(String primary, String fallback) {
        return primary != null && primary.length() > 0 ? primary : fallback;
    }

    public void destroy() {
        if (payWindow != null) {
            payWindow.destroy();
        }
        payWindow = null;
        if (orderDb != null) {
            orderDb.close();
            orderDb = null;
        }
    }

    /**
     * Must run before pay, which returns early while initialized is false. Calling it again starts
     * a new, empty order list.
     */
    public void enable() {
        initialized = true;
        orders = new ArrayList<>();
    }

    public void pay(Activity activity, PaymentInfo paymentInfo,
                    LoginCallback popc) {
        long payStartAt = SystemClock.elapsedRealtime();
        Logger.info(
                "PayPerf",
                "payment.manager.pay.start cpOrderId=" + ((paymentInfo == null) ? "" : paymentInfo.getCpOrderId()) + ", money=" + ((paymentInfo == null) ? 0 : paymentInfo.getMoney()) + ", thread=" + Thread.currentThread().getName());
        if (!initialized) {
            Logger.error("PaymentManager", "还未初始化");
            Logger.info("PayPerf", "payment.manager.pay.abort_not_init total=" + (SystemClock.elapsedRealtime() - payStartAt) + "ms");
            return;
        }
        // A missing activity or request is reported to popc with PARAMS_ERROR, not to the stored
        // callback. The result is built from paymentInfo when it exists and is blank otherwise.
        if (paymentInfo == null || activity == null) {
            Logger.info("PaymentManager", "pay:" + paymentInfo);
            Logger.info("PayPerf", "payment.manager.pay.abort_params total=" + (SystemClock.elapsedRealtime() - payStartAt) + "ms");
            ErrorReporter.reportError("DemoPayment", "PaymentManager_pay",
                    "参数为空 activity：" + activity + " paymentInfo:" + paymentInfo);
            if (paymentInfo != null) {
                popc.onSuccess(buildResult(paymentInfo, ""), PARAMS_ERROR);
            } else {
                popc.onSuccess(buildBlankResult("", ""), PARAMS_ERROR);
            }
            return;
        }
        Logger.info("PaymentManager", "pay item_name:" + paymentInfo.getItemName() + " "+ paymentInfo.getQuantity());
        payStarted = false;

        // The application, order list and callback are updated before the window is built, so
        // results for this request reach popc and the database stays reachable from callbacks.
        application = activity.getApplication();
        orders.add(paymentInfo);
        payCallback = popc;
        if (payWindow != null) {
            Logger.info("PayPerf", "payment.manager.dismiss_old_window sinceStart=" + (SystemClock.elapsedRealtime() - payStartAt) + "ms");
            payWindow.destroy();
        }
        payWindow = new PayWindowManager(activity);
        Logger.info("PayPerf", "payment.manager.window_manager_ready sinceStart=" + (SystemClock.elapsedRealtime() - payStartAt) + "ms");
        if (AppConfig.getInstance().isPayTest()) {
            Logger.info("PayPerf", "payment.manager.pay_test sinceStart=" + (SystemClock.elapsedRealtime() - payStartAt) + "ms");
            payAlipayTest(paymentInfo);
            return;
        }
        Logger.info("PayPerf", "payment.manager.show_pay_list sinceStart=" + (SystemClock.elapsedRealtime() - payStartAt) + "ms");
        payWindow.showPayList(paymentInfo, popc);
    }

    /**
     * Fixes the channel to "alipay" and stores its callback info in the request before the order
     * is created, so results built from this request carry it.
     */
    private void payAlipayTest(final PaymentInfo paymentInfo) {
        if (AppConfig.getInstance().isPayTest()) {
            //test alipay
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannel("alipay");
            paymentInfo.setCallbackInfo(channelInfo.toCallbackInfo());
            new PayRequests().createOrder(channelInfo, paymentInfo, new ResponseCallback() {
                @Override
                public void onSuccess(String rspBody) {
                    try {
                        JSONObject jsonObject = new JSONObject(rspBody);
                        JSONObject dataJson = jsonObject.optJSONObject("data");
                        if (dataJson != null) {
                            String orderNo = dataJson.optString("order_id");
                            String rsp = dataJson.optString("rsp");
                            // optString returns an empty string for a missing rsp, so equals never
                            // sees null. Any value other than "success" returns here without
                            // reporting a result.
                            if (rsp.equals("success")) {
                                payComplete(paymentInfo, orderNo);
                            }
                            return;
                        }
                    } catch (JSONException ex) {
                        Logger.logUnhandled(ex);
                    }
                    // Reached when data is missing or the body is not valid JSON. The order fails
                    // with PARAMS_ERROR_HINT and an empty order number.
                    payFail(paymentInfo, "", PARAMS_ERROR_HINT);
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    getPayWindow(PaymentManager2.this).displayMessage(errorMsg);
                }
            });
        }
    }

    static PayWindowManager getPayWindow(PaymentManager2 paymentManager) {
        return paymentManager.payWindow;
    }

    /**
     * Catches an Exception thrown by a callback so it is logged and reported and the caller's
     * cleanup still runs. An Error is not caught.
     */
    private void runSafely(String stage, Runnable action) {
        try {
            action.run();
        } catch (Exception ex) {
            Logger.warn("PaymentManager", stage + " callback failed: " + ex.getClass().getSimpleName() + ", " + ex
                    .getMessage());
            ErrorReporter.reportException("DemoPayment", "PaymentManager_" + stage, ex);
        }
    }

    /**
     * The delete and the teardown are guarded separately, so a failed delete still closes the
     * window and the database helper. destroy runs last because deleteOrder needs the helper that
     * destroy closes.
     */
    private void cleanupPayment(String cpOrderId, String source) {
        try {
            getOrderDb(application).deleteOrder(cpOrderId);
        } catch (Exception ex) {
            Logger.warn("PaymentManager", source + " delete order failed: " + ex.getClass().getSimpleName() + ", " + ex
                    .getMessage());
            ErrorReporter.reportException("DemoPayment", "PaymentManager_" + source + "_delete", ex);
        }
        try {
            destroy();
        } catch (Exception ex) {
            Logger.warn("PaymentManager", source + " destroy failed: " + ex.getClass().getSimpleName() + ", " + ex
                    .getMessage());
            ErrorReporter.reportException("DemoPayment", "PaymentManager_" + source + "_destroy", ex);
        }
    }

    private void notifyCancel(PaymentInfo paymentInfo, String orderNo) {
        payCallback.onFailure(buildResult(paymentInfo, orderNo));
    }

    /**
     * Looks up the stored row by cpOrderId and uses only the first match. With no row, a blank
     * result carrying cpOrderId and orderNo is reported instead; either way the result goes out
     * through onCancel.
     */
    private void notifyPauComplete(String cpOrderId, String orderNo) {
        List<OrderDbHelper.OrderInfo> queryOrderList = getOrderDb(application).queryOrder(cpOrderId);
        if (queryOrderList == null || queryOrderList.isEmpty()) {
            ErrorReporter.reportError(
                    "DemoPayment",
                    "PaymentManager_pauComplete",
                    "没有从数据库查询到订单："
                            + cpOrderId
            );
            payCallback.onCancel(buildBlankResult(cpOrderId, orderNo));
            return;
        }
        payCallback.onCancel(buildResultFromOrder(queryOrderList.get(0), orderNo));
    }

    /**
     * Prefers the stored row over the in-memory request when one exists and falls back to
     * buildResult otherwise. Both paths report through onCancel.
     */
    private void notifyPayComplete(PaymentInfo paymentInfo, String orderNo) {
        String cpOrderId = paymentInfo.getCpOrderId();
        List<OrderDbHelper.OrderInfo> queryOrderList = getOrderDb(application).queryOrder(cpOrderId);
        if (queryOrderList != null && queryOrderList.size() > 0) {
            OrderDbHelper.OrderInfo orderInfo = queryOrderList.get(0);
            payCallback.onCancel(buildResultFromOrder(orderInfo, orderNo));
            return;
        }
        PayResult payResult = buildResult(paymentInfo, orderNo);
        payCallback.onCancel(payResult);
    }

    private void notifyPayFail(PaymentInfo paymentInfo, String orderNo, PayError error) {
        PayResult payResult = buildResult(paymentInfo, orderNo);
        payCallback.onSuccess(payResult, error);
    }

    /**
     * A null request is reported and nothing else happens, not even cleanup. A missing callback
     * skips only the notification.
     */
    public void payCancel(PaymentInfo paymentInfo, final String orderNo) {
        Logger.info("PaymentManager", "Pay cancel " + orderNo);
        if (paymentInfo == null) {
            ErrorReporter.reportError("DemoPayment", "PaymentManager_payCancel", "payCancel: PaymentInfo为空");
            return;
        }
        if (payCallback != null) {
            runSafely("payCancel", () -> notifyCancel(paymentInfo, orderNo));
        }
        cleanupPayment(paymentInfo.getCpOrderId(), "payCancel");
    }

    public void completeLocalOrder(String cpOrderId, final String orderNo) {
        Logger.info("PaymentManager", "Pay complete " + orderNo);
        if (cpOrderId == null) {
            ErrorReporter.reportError("DemoPayment", "PaymentManager_payComplete", "payComplete: cpOrderId为空");
            return;
        }
        if (payCallback != null) {
            runSafely("payComplete_localOrder", () -> notifyPauComplete(cpOrderId, orderNo));
        }
        // Runs after notifyPauComplete because that method reads the stored row that cleanup
        // deletes.
        cleanupPayment(cpOrderId, "payComplete_localOrder");
    }

    public void payComplete(PaymentInfo paymentInfo, final String orderNo) {
        Logger.info("PaymentManager", "Pay complete1 " + orderNo);
        if (paymentInfo == null) {
            ErrorReporter.reportError("DemoPayment", "PaymentManager_payComplete2", "payComplete: PaymentInfo为空");
            return;
        }
        if (payCallback != null) {
            runSafely("payComplete", () -> notifyPayComplete(paymentInfo, orderNo));
        }
        // Must follow notifyPayComplete, which reads the stored row before cleanupPayment deletes
        // it and closes the database.
        cleanupPayment(paymentInfo.getCpOrderId(), "payComplete");
    }


    public void payFail(PaymentInfo paymentInfo, final String orderNo, final PayError error) {
        Logger.info("PaymentManager", "Pay fail " + orderNo);
        if (paymentInfo == null) {
            ErrorReporter.reportError("DemoPayment", "PaymentManager_payFail", "payFail: PaymentInfo为空");
            return;
        }
        if (payCallback != null) {
            runSafely("payFail", () -> notifyPayFail(paymentInfo, orderNo, error));
        }
        cleanupPayment(paymentInfo.getCpOrderId(), "payFail");
    }

}
