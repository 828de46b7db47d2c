/*
 * Acts as the hub between SDK internals and the game. The game registers one listener per event
 * kind. SDK code calls the on*, notify* and report* methods, each of which reads the current
 * listener once and either calls it or logs the drop. Two event kinds survive a missing listener:
 * extend data is kept per key for replay by sendExtendsData, and notification clicks are queued
 * until flush or onSdkReady. It also owns the binding-info sync, feeding it the query user and
 * key, the query results and the Bamboo login, and ending it on logout.
 */
package com.welnevia;

import app.account.AppConfig;
import log.Logger;
import model.PayResult;
import model.UserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import callback.AccountBindCallback;
import callback.BackDownCallback;
import callback.Callback;
import callback.ConfigProvider;
import callback.EventSink;
import callback.ExitCallback;
import callback.LoginCallback;
import callback.LogoutCallback;
import callback.NotchCallback;
import callback.NotificationCallback;
import callback.OpenPageCallback;
import listener.PayCallback;
import callback.StorageCallback;
import callback.SwitchCallback;

/**
 * Holds the listeners the game registers and forwards SDK events to them.
 * <p>
 * Several setter names do not match what they hold: setInitListener takes the exit listener,
 * setRoleListener the switch-account listener, setAnalyticsListener the account-bind (guest
 * upgrade) listener, setStringCallback the SKU query listener, setReadyCallback the agreement
 * listener, setDeviceListener the back-key listener, setPluginListener the open-page listener,
 * setOrderListener the storage listener and setNotchListener the notch listener (read back by
 * getConfigListener). Every setter accepts null, which unregisters the listener.
 * <p>
 * Events are delivered on the caller's thread. An event whose listener is not registered is
 * logged and dropped, except notification clicks, which wait for {@link #flush()}.
 */
public class WelneVia {

    private static final String TAG = "WelneVia";

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile WelneVia instance;

    /**
     * Listener fields are volatile, so a listener set on one thread is seen by events on another.
     * Each event method copies its field to a local first, so a concurrent unregister cannot null
     * it between the check and the call.
     */
    private volatile ConfigProvider initCallback;
    private volatile LoginCallback loginListener;
    private volatile LogoutCallback logoutListener;
    private volatile PayCallback paymentListener;
    private volatile ExitCallback initListener;
    private volatile SwitchCallback roleListener;
    private volatile OpenPageCallback pluginListener;
    private volatile BackDownCallback deviceListener;
    private volatile AccountBindCallback analyticsListener;
    private volatile Callback<String> stringCallback;
    private volatile NotchCallback notchListener;
    private volatile EventSink extendsListener;
    private volatile StorageCallback orderListener;
    private volatile Callback<Void> readyCallback;
    private volatile NotificationCallback notifyListener;

    /**
     * Latest data sent per extend key, in first-sent order, so sendExtendsData can send it all
     * again.
     */
    private final Map<String, String> extendData = new LinkedHashMap<>();

    /** Notification clicks that arrived while no notification listener was registered. */
    private final List<PendingNotification> pendingNotifications = new ArrayList<>();

    /** Binding-info sync for the current Renralix login; see setBindingQueryUser. */
    private final BindingInfoSync bindingInfoSync = new BindingInfoSync();

    /** User id and key given to setBindingQueryUser, matched against the later Bamboo login. */
    private int bindingQueryUserId;
    /**
     * Starts as "" and setBindingQueryUser turns null into "", so onBambooUserLogin never reads a
     * null key. Guarded, with the user id, by this object's lock.
     */
    private String bindingQueryKey = "";

    private WelneVia() {
    }

    public static WelneVia getInstance() {
        // The outer check skips the lock once created; the inner check under the class lock keeps
        // it to one instance.
        if (instance == null) {
            synchronized (WelneVia.class) {
                if (instance == null) {
                    instance = new WelneVia();
                }
            }
        }
        return instance;
    }

    // region Listener registration

    /** Init result listener. */
    public void setInitCallback(ConfigProvider callback) {
        this.initCallback = callback;
    }

    public void setLoginListener(LoginCallback listener) {
        this.loginListener = listener;
    }

    public LoginCallback getLoginListener() {
        return loginListener;
    }

    public void setLogoutListener(LogoutCallback listener) {
        this.logoutListener = listener;
    }

    public void setPaymentListener(PayCallback listener) {
        this.paymentListener = listener;
    }

    /** Exit listener (despite the name); see onInitSuccess and onInitFail. */
    public void setInitListener(ExitCallback listener) {
        this.initListener = listener;
    }

    /** Switch-account listener; see notifyLogin and notifyLoginFail. */
    public void setRoleListener(SwitchCallback listener) {
        this.roleListener = listener;
    }

    /** Open-page listener. */
    public void setPluginListener(OpenPageCallback listener) {
        this.pluginListener = listener;
    }

    public OpenPageCallback getPluginListener() {
        return pluginListener;
    }

    /** Back-key listener. */
    public void setDeviceListener(BackDownCallback listener) {
        this.deviceListener = listener;
    }

    public BackDownCallback getDeviceListener() {
        return deviceListener;
    }

    /** Account-bind (guest upgrade / user center) listener. */
    public void setAnalyticsListener(AccountBindCallback listener) {
        this.analyticsListener = listener;
    }

    public AccountBindCallback getAnalyticsListener() {
        return analyticsListener;
    }

    /** SKU query listener; receives the SKU list as a JSON string. */
    public void setStringCallback(Callback<String> callback) {
        this.stringCallback = callback;
    }

    public Callback<String> getStringCallback() {
        return stringCallback;
    }

    public void setNotchListener(NotchCallback listener) {
        this.notchListener = listener;
    }

    /** Returns the notch listener set by setNotchListener. */
    public NotchCallback getConfigListener() {
        return notchListener;
    }

    public void setExtendsListener(EventSink listener) {
        this.extendsListener = listener;
    }

    public EventSink getExtendsListener() {
        return extendsListener;
    }

    /** Storage listener; receives values read by getStorage. */
    public void setOrderListener(StorageCallback listener) {
        this.orderListener = listener;
    }

    public StorageCallback getOrderListener() {
        return orderListener;
    }

    /** Agreement listener; told when the agreement has been accepted (see dispatchDeepLink). */
    public void setReadyCallback(Callback<Void> callback) {
        this.readyCallback = callback;
    }

    public void setNotifyListener(NotificationCallback listener) {
        this.notifyListener = listener;
    }

    public NotificationCallback getNotifyListener() {
        return notifyListener;
    }

    // endregion

    // region Init, exit, agreement

    /** The channel finished its init. */
    public void onChannelInitSuccess() {
        ConfigProvider listener = initCallback;
        if (listener == null) {
            Logger.warn(TAG, "init success dropped: no init callback");
            return;
        }
        listener.onSuccess();
    }

    /** Init failed; the code reaches the listener as text. */
    public void onChannelInitFail(int code, String message) {
        ConfigProvider listener = initCallback;
        if (listener == null) {
            Logger.warn(TAG, "init fail dropped: no init callback, code=" + code + " msg=" + message);
            return;
        }
        // The numeric code is converted to text, e.g. 1003 arrives as "1003".
        listener.onFail(String.valueOf(code), message);
    }

    /** Exit succeeded; goes to the listener set by setInitListener. */
    public void onInitSuccess() {
        ExitCallback listener = initListener;
        if (listener == null) {
            Logger.warn(TAG, "exit success dropped: no exit listener");
            return;
        }
        listener.onSuccess();
    }

    /** Exit failed; goes to the listener set by setInitListener. */
    public void onInitFail(int code, String message) {
        ExitCallback listener = initListener;
        if (listener == null) {
            Logger.warn(TAG, "exit fail dropped: no exit listener, code=" + code + " msg=" + message);
            return;
        }
        listener.onFail(code, message);
    }

    /**
     * Called once the agreement is accepted (or was accepted before): tells the agreement
     * listener set by setReadyCallback.
     */
    public void dispatchDeepLink() {
        Callback<Void> listener = readyCallback;
        if (listener == null) {
            Logger.warn(TAG, "agreement result dropped: no ready callback");
            return;
        }
        // Void listener, so the payload is always null.
        listener.onSuccess(null);
    }

    /**
     * Called at the end of SDK init, after the game registered its listeners; delivers the
     * notification clicks held so far.
     */
    public void onSdkReady() {
        Logger.info(TAG, "sdk ready");
        flush();
    }

    /**
     * Delivers the notification clicks that arrived while no notification listener was set. They
     * stay held if there is still none.
     */
    public void flush() {
        NotificationCallback listener = notifyListener;
        // Checked before taking the lock; with no listener the held clicks stay untouched.
        if (listener == null) {
            return;
        }
        List<PendingNotification> pending;
        synchronized (pendingNotifications) {
            if (pendingNotifications.isEmpty()) {
                return;
            }
            // The list is copied and cleared under the lock, and the listener is called outside
            // it. A listener that causes another notifyEvent therefore cannot change the list
            // mid-loop. Clicks are delivered in arrival order.
            pending = new ArrayList<>(pendingNotifications);
            pendingNotifications.clear();
        }
        for (PendingNotification notification : pending) {
            listener.onClick(notification.id, notification.data);
        }
    }

    // endregion

    // region Login, logout, switch account

    /** Login failed; goes to the login listener. */
    public void onLoginFail(int code, String message) {
        LoginCallback listener = loginListener;
        if (listener == null) {
            Logger.warn(TAG, "login fail dropped: no login listener, code=" + code + " msg=" + message);
            return;
        }
        listener.onFail(code, message);
    }

    /** Account switch succeeded; goes to the listener set by setRoleListener. */
    public void notifyLogin(UserInfo userInfo) {
        SwitchCallback listener = roleListener;
        if (listener == null) {
            Logger.warn(TAG, "switch account success dropped: no switch listener");
            return;
        }
        listener.onSuccess(userInfo);
    }

    /** Account switch failed; goes to the listener set by setRoleListener. */
    public void notifyLoginFail(int code, String message) {
        SwitchCallback listener = roleListener;
        if (listener == null) {
            Logger.warn(TAG, "switch account fail dropped: no switch listener, code=" + code + " msg=" + message);
            return;
        }
        listener.onFail(code, message);
    }

    /** Logout succeeded; also ends the binding-info session of the logged-out user. */
    public void onLogoutSuccess() {
        // The binding session ends before the listener check, so it ends even when no logout
        // listener is registered.
        bindingInfoSync.invalidate();
        LogoutCallback listener = logoutListener;
        if (listener == null) {
            Logger.warn(TAG, "logout success dropped: no logout listener");
            return;
        }
        listener.onSuccess();
    }

    /** Logout failed or was cancelled; the code reaches the listener as text. */
    public void onLogoutFail(int code, String message) {
        LogoutCallback listener = logoutListener;
        if (listener == null) {
            Logger.warn(TAG, "logout fail dropped: no logout listener, code=" + code + " msg=" + message);
            return;
        }
        listener.onFail(String.valueOf(code), message);
    }

    // endregion

    // region Payment

    /**
     * Reports a completed payment. The result summary is passed as the listener's extra text; the
     * trace id is logged with it.
     */
    public void reportPaySuccess(PayResult result, String cpOrderId, String traceId) {
        Logger.info(TAG, "pay success: cpOrderId=" + cpOrderId + ", traceId=" + traceId);
        PayCallback listener = paymentListener;
        if (listener == null) {
            Logger.warn(TAG, "pay success dropped: no payment listener, cpOrderId=" + cpOrderId);
            return;
        }
        // The SDK order id comes from the result; the game's cpOrderId is passed through as given.
        listener.onSuccess(result.getOrderId(), cpOrderId, result.getSummary());
    }

    /** Reports a cancelled payment. */
    public void reportPayCancel(String cpOrderId) {
        Logger.info(TAG, "pay cancel: cpOrderId=" + cpOrderId);
        PayCallback listener = paymentListener;
        if (listener == null) {
            Logger.warn(TAG, "pay cancel dropped: no payment listener, cpOrderId=" + cpOrderId);
            return;
        }
        listener.onCancel(cpOrderId);
    }

    /** Reports a failed payment that has no trace id. */
    public void reportPayFail(String cpOrderId, int code, String message) {
        // The logged trace id is then "".
        reportPayFail(cpOrderId, code, message, "");
    }

    /**
     * Reports a failed payment. The listener gets the message, and the code as the detail text;
     * the trace id is logged.
     */
    public void reportPayFail(String cpOrderId, int code, String message, String traceId) {
        Logger.info(TAG, "pay fail: cpOrderId=" + cpOrderId + ", code=" + code + ", msg=" + message
                + ", traceId=" + traceId);
        PayCallback listener = paymentListener;
        if (listener == null) {
            Logger.warn(TAG, "pay fail dropped: no payment listener, cpOrderId=" + cpOrderId);
            return;
        }
        // The argument order is (cpOrderId, message, code as text). Example: code 6 with "failed"
        // reaches the listener as (cpOrderId, "failed", "6").
        listener.onFail(cpOrderId, message, String.valueOf(code));
    }

    /**
     * Reports a paid order found by the order query after login, as a payment success for that
     * order.
     */
    public void notifyPayResult(PayResult result, String orderId) {
        Logger.info(TAG, "order query result: orderId=" + orderId);
        PayCallback listener = paymentListener;
        if (listener == null) {
            Logger.warn(TAG, "order query result dropped: no payment listener, orderId=" + orderId);
            return;
        }
        // Unlike reportPaySuccess, the order id is the parameter and cpOrderId is read from the
        // result.
        listener.onSuccess(orderId, result.getCpOrderId(), result.getSummary());
    }

    // endregion

    // region Extend data and notifications

    /**
     * Sends extend data for a key to the extends listener and keeps it, replacing earlier data
     * for the same key, so sendExtendsData can send it again.
     */
    public void sendExtendData(String key, String data) {
        synchronized (extendData) {
            // The data is stored before the listener check, so data sent before the game registers
            // can still be replayed.
            extendData.put(key, data);
        }
        EventSink listener = extendsListener;
        if (listener == null) {
            Logger.warn(TAG, "extend data kept, no extends listener: " + key);
            return;
        }
        listener.onSuccess(key, data);
    }

    /** Sends every kept extend entry again, in the order the keys were first sent. */
    public void sendExtendsData() {
        EventSink listener = extendsListener;
        if (listener == null) {
            Logger.warn(TAG, "refresh extend data dropped: no extends listener");
            return;
        }
        List<Map.Entry<String, String>> entries;
        synchronized (extendData) {
            // A snapshot is taken under the lock and the listener is called outside it, so a
            // listener calling sendExtendData cannot modify the map during the loop.
            entries = new ArrayList<>(extendData.entrySet());
        }
        for (Map.Entry<String, String> entry : entries) {
            listener.onSuccess(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A local notification (or push message) was opened. Without a notification listener the
     * click is held until flush.
     */
    public void notifyEvent(String notifyId, Map<String, Object> data) {
        NotificationCallback listener = notifyListener;
        if (listener == null) {
            Logger.info(TAG, "notification click held, no notification listener: " + notifyId);
            synchronized (pendingNotifications) {
                // Clicks are held in arrival order with no limit on their number. Each stays until
                // a flush finds a listener.
                pendingNotifications.add(new PendingNotification(notifyId, data));
            }
            return;
        }
        listener.onClick(notifyId, data);
    }

    // endregion

    // region Binding info

    /**
     * Starts the binding-info session for a Renralix user. (0, "") clears it. The key must be the
     * same one later passed to onBindingInfoLoaded or onBindingInfoFailed.
     */
    public void setBindingQueryUser(int userId, String key) {
        // The pair is written under this object's lock and read together in onBambooUserLogin, so
        // the user and key always come from the same call. A null key is kept here as "", but
        // startSession below receives the key as passed.
        synchronized (this) {
            bindingQueryUserId = userId;
            bindingQueryKey = key == null ? "" : key;
        }
        // The session also takes the channel currently held by AppConfig.
        bindingInfoSync.startSession(userId, key, AppConfig.getInstance().getChannel());
    }

    /** The binding list for the user and key arrived as the raw response body. */
    public void onBindingInfoLoaded(int userId, String key, String response) {
        // Passed unchanged to the sync, which receives the key it is matched against.
        bindingInfoSync.onQuerySucceeded(userId, key, response);
    }

    /** The binding list query for the user and key failed. */
    public void onBindingInfoFailed(int userId, String key, int code) {
        bindingInfoSync.onQueryFailed(userId, key, code);
    }

    /**
     * The Bamboo login of the current binding-query user finished; binding info can be written
     * once the query result and the analytics login (BambooAnalytics.login) are also in.
     */
    public void onBambooUserLogin(int bambooUserId) {
        int userId;
        String key;
        synchronized (this) {
            // This reads the pair from the latest setBindingQueryUser; before any call it is 0 and
            // "".
            userId = bindingQueryUserId;
            key = bindingQueryKey;
        }
        bindingInfoSync.onLoginSession(bambooUserId, userId, key, AppConfig.getInstance().getChannel());
    }

    /** Used by BambooAnalytics.login to sync binding info with the analytics login. */
    BindingInfoSync getBindingInfoSync() {
        return bindingInfoSync;
    }

    // endregion

    /** One held notification click. */
    private static final class PendingNotification {
        /**
         * The id and data are kept as passed to notifyEvent and handed unchanged to onClick in
         * flush.
         */
        private final String id;
        private final Map<String, Object> data;

        private PendingNotification(String id, Map<String, Object> data) {
            this.id = id;
            this.data = data;
        }
    }
}
