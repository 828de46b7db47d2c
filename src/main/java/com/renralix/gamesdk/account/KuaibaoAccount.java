package com.renralix.gamesdk.account;

import android.app.Activity;

import com.welnevia.kuaibao.AccountKuaibao;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.ui.GameWindowManager;
import com.selteto.common.ThirdPartyAccountCallback;

import app.res2.Callback;

import model.UserInfo;

/**
 * loginWithAccountType creates a new instance for each attempt, and logoutAccount builds a fresh
 * one when none is current. State held here lasts only for that attempt.
 */
public class KuaibaoAccount implements AccountProvider {

    private Activity activity;
    private final AccountKuaibao kuaibaoSdk = new AccountKuaibao();
    private Callback<UserInfo> loginCallback;
    private Callback<Void> logoutCallback;
    private Callback<Void> initCallback;
    /**
     * Routes the SDK results to the waiting callbacks; each pending callback is answered once.
     */
    private final ThirdPartyAccountCallback sdkCallback = new ThirdPartyAccountCallback() {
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

        @Override
        public void onLoginSuccess(String userJson) {
            Callback<UserInfo> callback = loginCallback;
            loginCallback = null;
            if (callback == null) {
                return;
            }
            // The user is published and "login_type" persisted before the callback runs, as in
            // QqAccount.
            UserInfo userInfo = SdkUtils.parseUserInfo(userJson);
            userInfo.setLoginType("HaoYouKuaiBao");
            GameSDKImpl.get().setUserInfo(userInfo);
            PrefsStore.putString("login_type", "HaoYouKuaiBao");
            callback.onSuccess(userInfo);
        }

        @Override
        public void onLoginFail(int code, String message) {
            Callback<UserInfo> callback = loginCallback;
            loginCallback = null;
            if (callback != null) {
                callback.onFailure(code, message);
            }
        }

        @Override
        public void onLoginCancel() {
            Callback<UserInfo> callback = loginCallback;
            loginCallback = null;
            if (callback != null) {
                callback.onFailure(-1, "已取消登录");
            }
        }

        @Override
        public void onLogoutSuccess() {
            Callback<Void> callback = logoutCallback;
            logoutCallback = null;
            if (callback != null) {
                callback.onSuccess(null);
            }
        }

        @Override
        public void onLogoutFail(int code, String message) {
            Callback<Void> callback = logoutCallback;
            logoutCallback = null;
            if (callback != null) {
                callback.onFailure(code, message);
            }
        }
    };

    @Override
    public void logout(Activity activity, Callback<Void> callback) {
        logoutCallback = callback;
        kuaibaoSdk.logout(activity);
    }

    @Override
    public void login(Activity activity, Callback<UserInfo> callback) {
        this.activity = activity;
        this.loginCallback = callback;
        kuaibaoSdk.login(activity);
        GameWindowManager.showGuideOnMainThread();
    }

    @Override
    public void init(Activity activity, Callback<Void> callback) {
        this.initCallback = callback;
        kuaibaoSdk.init(activity, sdkCallback);
    }
}
