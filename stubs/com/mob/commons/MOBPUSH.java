/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in this project only (telnomex.TelnoMexClient and
 * TelnoMexEventReceiver).
 */
package com.mob.commons;

/** The push product. */
public class MOBPUSH implements MobProduct {
    @Override
    public String getProductTag() {
        return "MOBPUSH";
    }
}
