/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.core.log;

import android.util.Log;

/** The push SDK's internal log. */
public final class MobLogger {
    private static final MobLogger INSTANCE = new MobLogger();

    public static MobLogger getInstance() {
        return INSTANCE;
    }

    public void error(Throwable throwable) {
        Log.e("MobPushCore", String.valueOf(throwable), throwable);
    }

    public void debug(String message) {
        Log.d("MobPushCore", message);
    }

    public void info(String message) {
        Log.i("MobPushCore", message);
    }
}
