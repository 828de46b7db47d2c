package com.renralix.gamesdk.account;

import android.app.Activity;

import com.welnevia.taptap.AccountTapTap;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.ui.GameWindowManager;
import com.selteto.common.ThirdPartyAccountCallback;

import app.res2.Callback;

import model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class TapTapAccount implements AccountProvider {

    private Activity activity;
    private final AccountTapTap tapTapSdk = new AccountTapTap();
    private Callback<UserInfo> loginCallback;
    private Callback<Void> logoutCallback;
    /**
     * Callers waiting on the single SDK init; a null callback is not queued.
     */
    private final List<Callback<Void>> pendingInitCallbacks = new ArrayList<Callback<Void>>();
    private boolean initialized;
    private boolean initStarted;
    /**
     * Routes the SDK results to the waiting callbacks; each pending callback is answered once.
     */
    private final ThirdPartyAccountCallback sdkCallback = new ThirdPartyAccountCallback() {
        @Override
        public void onInitSuccess() {
            initialized = true;
            List<Callback<Void>> waiting = new ArrayList<Callback<Void>>(pendingInitCallbacks);
            pendingInitCallbacks.clear();
            for (Callback<Void> callback : waiting) {
                callback.onSuccess(null);
            }
        }

        @Override
        public void onInitFail(int code, String message) {
            // The init is over, so the next init call reaches the SDK again.
            initStarted = false;
            List<Callback<Void>> waiting = new ArrayList<Callback<Void>>(pendingInitCallbacks);
            pendingInitCallbacks.clear();
            for (Callback<Void> callback : waiting) {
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
            userInfo.setLoginType("Taptap");
            GameSDKImpl.get().setUserInfo(userInfo);
            PrefsStore.putString("login_type", "Taptap");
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
        tapTapSdk.logout(activity);
    }

    @Override
    public void login(Activity activity, Callback<UserInfo> callback) {
        this.activity = activity;
        loginCallback = callback;
        GameWindowManager.showGuideOnMainThread();
        tapTapSdk.login(activity);
    }

    @Override
    public void init(Activity activity, Callback<Void> callback) {
        // Only the first call reaches the SDK. A call after initialized answers at once, and calls
        // made while init is pending are queued.
        if (initialized) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        if (callback != null) {
            pendingInitCallbacks.add(callback);
        }
        if (initStarted) {
            return;
        }
        initStarted = true;
        tapTapSdk.init(activity, sdkCallback);
    }

}
