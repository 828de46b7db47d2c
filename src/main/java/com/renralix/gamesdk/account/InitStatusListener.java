package com.renralix.gamesdk.account;

import com.zalvetia.sdk.listener.InitListener;

/**
 * Holds the arguments for PhoneQuickAccount.dispatchInitResult. When the init result arrives, it
 * forwards them together with that result's code and message.
 */
public final class InitStatusListener implements InitListener {
    public final PhoneQuickAccount owner;
    public final int generation;
    public final Runnable timeoutTask;
    public final long initStartMs;
    public final Runnable guideTask;

    public InitStatusListener(PhoneQuickAccount owner, int generation, Runnable timeoutTask, long initStartMs, Runnable guideTask) {
        this.owner = owner;
        this.generation = generation;
        this.timeoutTask = timeoutTask;
        this.initStartMs = initStartMs;
        this.guideTask = guideTask;
    }

    @Override
    public final void getInitStatus(int code, String message) {
        PhoneQuickAccount.dispatchInitResult(owner, generation, timeoutTask, initStartMs, guideTask, code, message);
    }
}
