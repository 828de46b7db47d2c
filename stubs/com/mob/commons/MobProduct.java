/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in this project only (telnomex.TelnoMexClient and
 * TelnoMexEventReceiver).
 */
package com.mob.commons;

/** A MobTech product, as passed to {@link com.mob.MobSDK#setChannel}. */
public interface MobProduct {
    /** The product's name. */
    String getProductTag();
}
