/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only. There is no Douyin
 * client behind it: it answers "not installed" and launches nothing, unless a test calls
 * setTestClientReady(true); the test then delivers Douyin's answer as an Intent whose extras a
 * Share.Response wrote with toBundle.
 */
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.aweme.share.Share;

/**
 * Douyin API bound to one Activity: client checks, share, and reading Douyin's answer.
 */
public class DouYinOpenApi {
    private static final String TAG = "DouYinOpenApi";
    private static volatile boolean testClientReady;

    private final Activity activity;
    private final DouYinOpenSDKConfig config;

    public DouYinOpenApi(Activity activity, DouYinOpenSDKConfig config) {
        this.activity = activity;
        this.config = config;
    }

    /** Test hook: true makes the stand-in act as an installed Douyin that accepts shares. */
    public static void setTestClientReady(boolean ready) {
        testClientReady = ready;
    }

    public boolean isAppInstalled() {
        return testClientReady;
    }

    public boolean isAppSupportShare() {
        return testClientReady;
    }

    /**
     * Sends the request to Douyin. False when it cannot be sent: no settings, bad arguments, or no
     * Douyin client.
     */
    public boolean share(Share.Request request) {
        if (config == null || request == null || !request.checkArgs()) {
            log("share: missing settings or invalid request");
            return false;
        }
        if (!testClientReady) {
            log("share: Douyin is not installed");
            return false;
        }
        log("share: sent from " + activity.getClass().getSimpleName()
                + ", state=" + request.mState);
        return true;
    }

    /**
     * Reads Douyin's answer from a return Intent and passes it to handler. False when the Intent
     * holds no Douyin answer.
     */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || handler == null) {
            return false;
        }
        int type = BaseResp.typeOf(extras);
        if (type != Share.TYPE_RESPONSE) {
            handler.onErrorIntent(intent);
            return false;
        }
        Share.Response response = new Share.Response();
        response.fromBundle(extras);
        handler.onResp(response);
        return true;
    }

    private void log(String message) {
        if (config != null && config.logService != null) {
            config.logService.i(TAG, message);
        }
    }
}
