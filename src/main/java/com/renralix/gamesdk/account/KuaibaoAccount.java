/*
 * Adapts the Kuaibao SDK to AccountProvider. init hands a ThirdPartyLoginRouter to the SDK, and
 * login and logout store their callback on that router before calling the SDK, so the SDK's later
 * results reach the caller that is waiting.
 */
package com.renralix.gamesdk.account;

import android.app.Activity;

import com.welnevia.kuaibao.AccountKuaibao;
import com.renralix.gamesdk.ui.GameWindowManager;

import app.res2.Callback;

import model.UserInfo;

public class KuaibaoAccount implements AccountProvider {

    private Activity activity;
    private final AccountKuaibao kuaibaoSdk = new AccountKuaibao();
    /**
     * Only the latest init callback is held; an init that starts before the SDK answers replaces
     * the earlier callback.
     */
    private Callback<Void> initCallback;
    /**
     * Routes the SDK results to the waiting callbacks; each pending callback is answered once.
     * Login and logout are routed by ThirdPartyLoginRouter.
     */
    private final ThirdPartyLoginRouter sdkCallback = new ThirdPartyLoginRouter("HaoYouKuaiBao") {
        @Override
        public void onInitSuccess() {
            Callback<Void> callback = initCallback;
            initCallback = null;
            if (callback != null) {
                callback.onSuccess(null);
            }
        }

        @Override
        public void onInitFail(int code, String message) {
            Callback<Void> callback = initCallback;
            initCallback = null;
            if (callback != null) {
                callback.onFailure(code, message);
            }
        }
    };

    @Override
    public void logout(Activity activity, Callback<Void> callback) {
        sdkCallback.logoutCallback = callback;
        kuaibaoSdk.logout(activity);
    }

    @Override
    public void login(Activity activity, Callback<UserInfo> callback) {
        this.activity = activity;
        // The callback is put on the router before the SDK login starts, and the guide is shown
        // only after that call.
        sdkCallback.loginCallback = callback;
        kuaibaoSdk.login(activity);
        GameWindowManager.showGuideOnMainThread();
    }

    @Override
    public void init(Activity activity, Callback<Void> callback) {
        this.initCallback = callback;
        kuaibaoSdk.init(activity, sdkCallback);
    }
}
