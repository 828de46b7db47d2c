package com.renralix.gamesdk.account;

import android.app.Activity;

import com.welnevia.taptap.AccountTapTap;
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
    private final ThirdPartyAccountCallback sdkCallback = new ThirdPartyAccountCallback() {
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
