/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.kit.internal;

import android.util.Log;

/**
 * Log of the TapTap modules. Info lines are written only while enabled by the SDK options; errors
 * always are.
 */
public final class TapLogger {
    private static volatile boolean enabled;

    private TapLogger() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void logi(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg == null ? "" : msg);
        }
    }

    public static void loge(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg == null ? "" : msg, throwable);
    }
}
