/*
 * Stand-in for Huawei HMS Push (com.huawei.hms:push), a vendor library served only from Huawei's
 * own Maven repository, not Maven Central. Written from the calls in huaweipush.HuaweiPushInitializer
 * only: it keeps the auto-init switch per process; no HMS Core service is behind it.
 */
package com.huawei.hms.push;

import android.content.Context;

/** HMS push messaging settings of the app. */
public final class HmsMessaging {
    private static HmsMessaging instance;

    private volatile boolean autoInitEnabled = true;

    private HmsMessaging() {
    }

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new HmsMessaging();
        }
        return instance;
    }

    /** Whether HMS requests a push token by itself at app start (on by default). */
    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
