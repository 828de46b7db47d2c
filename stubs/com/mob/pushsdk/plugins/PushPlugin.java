/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.plugins;

/** A vendor push channel plug-in (Huawei, Xiaomi, FCM...). */
public interface PushPlugin {
    /** True for the device's main vendor channel. */
    boolean isPrimary();

    String getName();

    String getSdkVersion();
}
