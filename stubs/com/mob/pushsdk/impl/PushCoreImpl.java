/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.impl;

import com.mob.pushsdk.pushcache.PushCache;

/** Core push state: registration and the vendor channel bound to this device. */
public final class PushCoreImpl {
    /** A vendor token received while registration runs, bound once it ends. */
    public static volatile String pendingToken;

    private PushCoreImpl() {
    }

    /** No push server: registration never runs. */
    public static boolean isRegistering() {
        return false;
    }

    /** Binds the vendor channel token to this device (kept in the cache). */
    public static void bindPlugin(String channel, String token) {
        PushCache.saveChannelToken(channel.toLowerCase(), token);
    }
}
