/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.core.log;

import android.util.Log;

/** Push messages meant for the developer's console. */
public final class ConsoleLogger {
    private static final ConsoleLogger INSTANCE = new ConsoleLogger();

    public static ConsoleLogger getInstance() {
        return INSTANCE;
    }

    public void error(String message) {
        Log.e("MobPush", message);
    }

    public void info(String message) {
        Log.i("MobPush", message);
    }
}
