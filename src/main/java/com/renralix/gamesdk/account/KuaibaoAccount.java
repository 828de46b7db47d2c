package com.renralix.gamesdk.account;

import android.app.Activity;

import com.welnevia.kuaibao.AccountKuaibao;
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
    private final ThirdPartyAccountCallback sdkCallback = new ThirdPartyAccountCallback() {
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
