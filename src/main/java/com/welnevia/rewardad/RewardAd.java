/*
 * Declares a rewarded-ad provider: init with an app id, load an ad, then show it, optionally with
 * a verification string.
 */
package com.welnevia.rewardad;

import pellavex.RewardAddListener;

import android.app.Activity;
import android.content.Context;

import app.account.ResultCallback;

public interface RewardAd {
    void init(Context context, String appId, ResultCallback<Void> resultCallback);
    void load(Context context, int orientation, String adId, String extra, ResultCallback<Void> resultCallback);
    void show(final Activity activity, final RewardAddListener handler, String verifyRaw);
    void show(final Activity activity, final RewardAddListener handler);
}
