// Stand-in for the GroMore reward-ad module (com.lorritix.gromore.GroMoreAdvert), which
// RewardAdBridge loads by name for domestic channels and which no public registry serves. Only the
// RewardAd members the SDK calls are here; the real module comes with the ad network's SDK.
package com.lorritix.gromore;

import android.app.Activity;
import android.content.Context;

import com.welnevia.rewardad.RewardAd;

import app.account.ResultCallback;
import pellavex.RewardAddListener;

/**
 * A reward-ad network with no ads: init succeeds, every load answers "no fill". When a test sets
 * {@link #filled}, a load succeeds and the loaded ad, once shown, plays to its end: shown,
 * rewarded, closed.
 */
public class GroMoreAdvert implements RewardAd {

    /** Set by a test: loads are filled. */
    public static volatile boolean filled;

    private boolean loaded;

    @Override
    public void init(Context context, String appId, ResultCallback<Void> resultCallback) {
        resultCallback.onSuccess(null);
    }

    @Override
    public void load(Context context, int orientation, String adId, String extra,
                     ResultCallback<Void> resultCallback) {
        loaded = filled;
        if (loaded) {
            resultCallback.onSuccess(null);
        } else {
            resultCallback.onError(-1, "no fill");
        }
    }

    @Override
    public void show(Activity activity, RewardAddListener handler, String verifyRaw) {
        show(activity, handler);
    }

    @Override
    public void show(Activity activity, RewardAddListener handler) {
        if (!loaded) {
            handler.onError(-1, "no ad loaded");
            return;
        }
        loaded = false;
        handler.onShow();
        handler.onReward();
        handler.onClose();
    }
}
