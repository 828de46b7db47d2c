/*
 * Adapts the TapTap SDK to AccountProvider with an init that runs once. Callers that arrive while
 * the SDK init is in flight are queued, and the router's init result answers all of them; later
 * calls succeed at once. Login and logout store their callbacks on the ThirdPartyLoginRouter
 * before calling the SDK.
 */
package com.renralix.gamesdk.account;

import android.app.Activity;

import com.welnevia.taptap.AccountTapTap;
import com.renralix.gamesdk.ui.GameWindowManager;

import app.res2.Callback;

import model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class TapTapAccount implements AccountProvider {

    private Activity activity;
    private final AccountTapTap tapTapSdk = new AccountTapTap();
    /**
     * Callbacks waiting for the SDK init that is in flight.
     */
    private final List<Callback<Void>> pendingInitCallbacks = new ArrayList<Callback<Void>>();
    private boolean initialized;
    private boolean initStarted;
    /**
     * Routes the SDK results to the waiting callbacks; each pending callback is answered once.
     * Login and logout are routed by ThirdPartyLoginRouter.
     */
    private final ThirdPartyLoginRouter sdkCallback = new ThirdPartyLoginRouter("Taptap") {
        @Override
        public void onInitSuccess() {
            initialized = true;
            // The queue is copied and cleared before any callback runs. A callback that calls init
            // again is then answered at once instead of being added to the list being walked.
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
    };

    @Override
    public void logout(Activity activity, Callback<Void> callback) {
        sdkCallback.logoutCallback = callback;
        tapTapSdk.logout(activity);
    }

    @Override
    public void login(Activity activity, Callback<UserInfo> callback) {
        this.activity = activity;
        sdkCallback.loginCallback = callback;
        GameWindowManager.showGuideOnMainThread();
        tapTapSdk.login(activity);
    }

    @Override
    public void init(Activity activity, Callback<Void> callback) {
        // A null callback is allowed: it is neither queued nor answered, but it can still start
        // the SDK init.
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
