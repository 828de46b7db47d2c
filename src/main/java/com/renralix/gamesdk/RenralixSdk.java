/*
 * Static entry points for the game, each forwarding to the `GameSDKImpl` singleton, plus the
 * listener interfaces it reports through. Call `init` first, then `acceptAgreement`; `login`
 * returns without doing anything until the agreement step has run, and `pay` starts a login
 * instead when there is no user.
 */
package com.renralix.gamesdk;

import android.app.Activity;
import android.content.Context;

import app.account.JsonResultCallback;
import app.account.LoginCallback;
import app.account.ResultCallback;
import app.account.SdkManager;

import model.DataBean;
import model.PayParams;
import model.PayResponse;
import model.UserInfo;

public class RenralixSdk {

    /**
     * Passed to `openPaymentPanel`; that method calls `onFail(-1, …)` itself when no one is logged
     * in.
     */
    public interface PayListener {
        void onSuccess(UserInfo user, PayResponse response);

        void onFail(int code, String msg);

        void onCancel();
    }

    public interface LoginListener {
        void onSuccess(UserInfo user);

        void onFail(int code, String msg);

        void onCancel();
    }

    /**
     * Called with `onSuccess` straight away when logout needs no confirm; otherwise it is handed
     * to the confirm window.
     */
    public interface LogoutListener {
        void onSuccess();

        void onCancel();
    }

    /**
     * Receives the user from a login that `loginAsSwitch` started, instead of the login listener.
     */
    public interface AccountChangeListener {
        void onAccountChanged(UserInfo user);
    }

    /**
     * The SDK core is set up before the `SdkManager`; the manager's `init` runs on every call,
     * even when the core's `init` returns early on a repeat call.
     */
    public static void init(final Activity activity, String channel, final JsonResultCallback callback) {
        GameSDKImpl.get().init(activity, channel, callback);
        SdkManager.getInstance().init(activity.getApplication());
    }

    public static void initAnalytics(Context context, LoginCallback loginCallback) {
        GameSDKImpl.get().initAnalytics(context, loginCallback);
    }

    public static void acceptAgreement(Activity activity, ResultCallback<Void> callback) {
        GameSDKImpl.get().acceptAgreement(activity, callback);
    }

    public static void openPaymentPanel(Activity activity, PayListener listener) {
        GameSDKImpl.get().openPaymentPanel(activity, listener);
    }

    public static void login(Activity activity, String loginLabel) {
        GameSDKImpl.get().login(activity, loginLabel);
    }

    public static void logoutWithConfirm(Activity activity, boolean force, boolean clearCache) {
        GameSDKImpl.get().logoutWithConfirm(activity, force, clearCache);
    }

    public static void exitGame(Activity activity, ResultCallback<Void> callback) {
        GameSDKImpl.get().exitGame(activity, callback);
    }

    /**
     * Results, including "please log in" and "not verified" refusals, arrive through the
     * callback's `onSuccess` together with a `PayError`.
     */
    public static void pay(Activity activity, DataBean data, PayParams payParams, LoginCallback loginCallback) {
        GameSDKImpl.get().pay(activity, data, payParams, loginCallback);
    }

    /**
     * Disabling hides the ball at once; enabling only allows the next `showFloatBall` to show it.
     */
    public static void setFloatBallEnabled(boolean enabled) {
        GameSDKImpl.get().setFloatBallEnabled(enabled);
    }

    public static void setLoginListener(LoginListener listener) {
        GameSDKImpl.get().setLoginListener(listener);
    }

    public static void setLogoutListener(LogoutListener listener) {
        GameSDKImpl.get().setLogoutListener(listener);
    }

    public static void setAccountChangeListener(AccountChangeListener listener) {
        GameSDKImpl.get().setAccountChangeListener(listener);
    }
}
