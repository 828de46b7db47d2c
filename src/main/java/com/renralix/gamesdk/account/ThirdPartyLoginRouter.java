package com.renralix.gamesdk.account;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.selteto.common.ThirdPartyAccountCallback;

import app.res2.Callback;

import model.UserInfo;

/**
 * Routes a third-party account SDK's login and logout results to the waiting callbacks; each
 * pending callback is answered once. The init results stay with each account (TapTapAccount,
 * KuaibaoAccount), whose init differs.
 */
abstract class ThirdPartyLoginRouter implements ThirdPartyAccountCallback {

    private final String loginType;
    Callback<UserInfo> loginCallback;
    Callback<Void> logoutCallback;

    ThirdPartyLoginRouter(String loginType) {
        this.loginType = loginType;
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
        userInfo.setLoginType(loginType);
        GameSDKImpl.get().setUserInfo(userInfo);
        PrefsStore.putString("login_type", loginType);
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
}
