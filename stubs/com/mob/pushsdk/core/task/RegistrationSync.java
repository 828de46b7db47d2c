/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.core.task;

import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.pushcache.PushCache;

/** Sends the device token and channel to the push server after they change. */
public final class RegistrationSync {
    private RegistrationSync() {
    }

    /**
     * There is no push server behind this stand-in: the sync fails and the callback, when given,
     * gets false.
     */
    public static void sync(MobPushCallback<Boolean> callback) {
        com.mob.pushsdk.core.log.MobLogger.getInstance().debug("registration sync not available, channel="
                + PushCache.getChannelName());
        if (callback != null) {
            callback.onCallback(Boolean.FALSE);
        }
    }
}
