/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.pushcache;

import org.json.JSONObject;

/** Cached push tokens and channel name (kept for the process). */
public final class PushCache {
    private static final JSONObject channelTokens = new JSONObject();
    private static String deviceToken;
    private static String channelName;

    private PushCache() {
    }

    /** The saved channel tokens as JSON ({"channel":"token"}), or null when none is saved. */
    public static synchronized String getChannelTokens() {
        return channelTokens.length() == 0 ? null : channelTokens.toString();
    }

    public static synchronized void saveChannelToken(String channel, String token) {
        try {
            channelTokens.put(channel, token);
        } catch (Exception ignored) {
            // a null channel name is not kept
        }
    }

    public static synchronized String getDeviceToken() {
        return deviceToken;
    }

    public static synchronized void setDeviceToken(String token) {
        deviceToken = token;
    }

    public static synchronized String getChannelName() {
        return channelName;
    }

    public static synchronized void setChannelName(String name) {
        channelName = name;
    }
}
