/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.core.task;

import com.mob.pushsdk.MobPush;

/** Fetches the registration id for internal tasks. */
public final class ThreadHelper {
    private ThreadHelper() {
    }

    /** Asks MobPush for the registration id (none without a push server) and hands it on. */
    public static void fetchRegistrationId(ResultCallback callback) {
        MobPush.getRegistrationId(id -> callback.onResult(id));
    }
}
