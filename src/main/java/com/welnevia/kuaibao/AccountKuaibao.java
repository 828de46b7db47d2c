package com.welnevia.kuaibao;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.selteto.common.ThirdPartyAccountCallback;

import log.Logger;

/**
 * Project wrapper over the HaoYouKuaiBao (Kuaibao) login SDK. That vendor SDK is not part of this build, so init,
 * login and logout each report "not available" through the callback given to init. Results are
 * posted to the main looper, as the vendor SDK would deliver them.
 */
public class AccountKuaibao {
    /**
     * Code reported for every request while the HaoYouKuaiBao (Kuaibao) SDK is absent.
     */
    public static final int CODE_NOT_AVAILABLE = -1;
    private static final String TAG = "AccountKuaibao";
    private static final String NOT_AVAILABLE = "好游快爆登录不可用";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ThirdPartyAccountCallback callback;

    /**
     * Keeps callback for the later login and logout results.
     */
    public void init(Activity activity, ThirdPartyAccountCallback callback) {
        this.callback = callback;
        Logger.warn(TAG, "init: " + NOT_AVAILABLE);
        mainHandler.post(() -> callback.onInitFail(CODE_NOT_AVAILABLE, NOT_AVAILABLE));
    }

    /**
     * Without an earlier init there is no callback to report to, and the call is only logged.
     */
    public void login(Activity activity) {
        Logger.warn(TAG, "login: " + NOT_AVAILABLE);
        ThirdPartyAccountCallback target = callback;
        if (target != null) {
            mainHandler.post(() -> target.onLoginFail(CODE_NOT_AVAILABLE, NOT_AVAILABLE));
        }
    }

    /**
     * Without an earlier init there is no callback to report to, and the call is only logged.
     */
    public void logout(Activity activity) {
        Logger.warn(TAG, "logout: " + NOT_AVAILABLE);
        ThirdPartyAccountCallback target = callback;
        if (target != null) {
            mainHandler.post(() -> target.onLogoutFail(CODE_NOT_AVAILABLE, NOT_AVAILABLE));
        }
    }
}
