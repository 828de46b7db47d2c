/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.plugins.channel;

import com.mob.pushsdk.core.log.MobLogger;

import java.util.List;

/** Receives the outcome of a vendor channel tag operation. */
public final class TagManager {
    private static final TagManager INSTANCE = new TagManager();

    public static TagManager getInstance() {
        return INSTANCE;
    }

    public void onResult(boolean succeed, List<String> tags) {
        MobLogger.getInstance().debug("tag result: " + succeed + ", tags=" + tags);
    }
}
