/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.plugins.channel;

import com.mob.pushsdk.core.log.MobLogger;

/** Receives the outcome of a vendor channel alias operation. */
public final class AliasManager {
    private static final AliasManager INSTANCE = new AliasManager();

    public static AliasManager getInstance() {
        return INSTANCE;
    }

    public void onResult(boolean succeed, String alias) {
        MobLogger.getInstance().debug("alias result: " + succeed + ", alias=" + alias);
    }
}
