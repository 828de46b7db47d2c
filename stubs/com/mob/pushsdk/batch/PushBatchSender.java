/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.batch;

import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.core.log.MobLogger;

/** Sends the batch ids of received vendor pushes to the push server. */
public final class PushBatchSender {
    private static final PushBatchSender INSTANCE = new PushBatchSender();

    public static PushBatchSender getInstance() {
        return INSTANCE;
    }

    /** No push server: nothing is sent and the callback, when given, gets false. */
    public void sendBatchIds(String[] batchIds, String registrationId, MobPushCallback<Boolean> callback) {
        MobLogger.getInstance().debug("batch ids not sent (no push server): " + batchIds.length);
        if (callback != null) {
            callback.onCallback(Boolean.FALSE);
        }
    }
}
