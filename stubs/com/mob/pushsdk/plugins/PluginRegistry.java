/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.plugins;

import com.mob.pushsdk.pushcache.PushCache;

/** The vendor channel plug-ins of this device; none is installed in this stand-in. */
public final class PluginRegistry {
    private static final PluginRegistry INSTANCE = new PluginRegistry();

    private volatile PushPlugin currentPlugin;

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    /** The device's vendor plug-in, or null when none is installed. */
    public PushPlugin getCurrentPlugin() {
        return currentPlugin;
    }

    /** Keeps the main channel's new token. */
    public void updateToken(String channel, String token) {
        PushCache.saveChannelToken(channel.toLowerCase(), token);
    }
}
