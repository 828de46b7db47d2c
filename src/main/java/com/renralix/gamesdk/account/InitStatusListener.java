package com.renralix.gamesdk.account;

import com.zalvetia.sdk.listener.InitListener;

/**
 * Holds the arguments for PhoneQuickAccount.dispatchInitResult. When the init result arrives, it
 * forwards them together with that result's code and message.
 */
public final class InitStatusListener implements InitListener {
    public final PhoneQuickAccount owner;
    public final int flag;
    public final Runnable onSuccess;
    public final long timeoutMillis;
    public final Runnable onFailure;

    public InitStatusListener(PhoneQuickAccount owner, int flag, Runnable onSuccess, long timeoutMillis, Runnable onFailure) {
        this.owner = owner;
        this.flag = flag;
        this.onSuccess = onSuccess;
        this.timeoutMillis = timeoutMillis;
        this.onFailure = onFailure;
    }

    @Override
    public final void getInitStatus(int code, String message) {
        PhoneQuickAccount.dispatchInitResult(owner, flag, onSuccess, timeoutMillis, onFailure, code, message);
    }
}
