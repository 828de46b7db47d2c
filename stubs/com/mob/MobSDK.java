/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in this project only (telnomex.TelnoMexClient and
 * TelnoMexEventReceiver).
 */
package com.mob;

import android.content.Context;

import com.mob.commons.MobProduct;

/** Holds the app context, key and secret, the privacy grant and the product channels. */
public final class MobSDK {
    private static Context context;
    private static String appKey;
    private static String appSecret;
    private static boolean policyGranted;

    private MobSDK() {
    }

    public static synchronized void init(Context context, String appKey, String appSecret) {
        MobSDK.context = context == null ? null : context.getApplicationContext();
        MobSDK.appKey = appKey;
        MobSDK.appSecret = appSecret;
    }

    public static synchronized void submitPolicyGrantResult(boolean granted) {
        policyGranted = granted;
    }

    /** Records nothing beyond the call: the stand-in has no channel statistics. */
    public static void setChannel(MobProduct product, int channel) {
    }

    /** The context given to init, or null before it. */
    public static synchronized Context getContext() {
        return context;
    }

    public static synchronized String getAppkey() {
        return appKey;
    }

    public static synchronized boolean isPolicyGranted() {
        return policyGranted;
    }
}
