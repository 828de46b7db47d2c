/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in this project only (telnomex.TelnoMexClient and
 * TelnoMexEventReceiver).
 */
package com.mob.pushsdk;

/** Receives the result of an asynchronous push call. */
public interface MobPushCallback<T> {
    void onCallback(T result);
}
