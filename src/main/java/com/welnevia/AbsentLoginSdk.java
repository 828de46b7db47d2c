/*
 * Subclasses supply a log tag and a message through the constructor. init stores the callback, and
 * every call logs the message and posts a failure with CODE_NOT_AVAILABLE to the main thread.
 * login and logout report through the callback from the latest init, so init has to come first for
 * them to report anything.
 */
package com.welnevia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.selteto.common.ThirdPartyAccountCallback;

import log.Logger;

/**
 * Base of the project's wrappers over third-party login SDKs that are not part of this build
 * (TapTap, Kuaibao): init, login and logout each report "not available" through the callback given
 * to init. Results are posted to the main looper, as the vendor SDK would deliver them.
 */
public class AbsentLoginSdk {
    /**
     * Code reported for every request while the vendor SDK is absent.
     */
    public static final int CODE_NOT_AVAILABLE = -1;
    private final String tag;
    private final String notAvailable;

    /**
     * Posting to the main looper runs each callback on the main thread, and always after the
     * calling method has returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each init replaces the stored callback.
     */
    private ThirdPartyAccountCallback callback;

    protected AbsentLoginSdk(String tag, String notAvailable) {
        this.tag = tag;
        this.notAvailable = notAvailable;
    }

    /**
     * Keeps callback for the later login and logout results.
     */
    public void init(Activity activity, ThirdPartyAccountCallback callback) {
        this.callback = callback;
        Logger.warn(tag, "init: " + notAvailable);
        // The init parameter, not the field, is captured, so this failure goes to the callback
        // given in this same call.
        mainHandler.post(() -> callback.onInitFail(CODE_NOT_AVAILABLE, notAvailable));
    }

    /**
     * Without an earlier init there is no callback to report to, and the call is only logged.
     */
    public void login(Activity activity) {
        Logger.warn(tag, "login: " + notAvailable);
        // The local copy makes the posted report go to the callback stored at the time of the
        // call, even if a later init replaces it.
        ThirdPartyAccountCallback target = callback;
        if (target != null) {
            mainHandler.post(() -> target.onLoginFail(CODE_NOT_AVAILABLE, notAvailable));
        }
    }

    /**
     * Without an earlier init there is no callback to report to, and the call is only logged.
     */
    public void logout(Activity activity) {
        Logger.warn(tag, "logout: " + notAvailable);
        ThirdPartyAccountCallback target = callback;
        if (target != null) {
            mainHandler.post(() -> target.onLogoutFail(CODE_NOT_AVAILABLE, notAvailable));
        }
    }
}
