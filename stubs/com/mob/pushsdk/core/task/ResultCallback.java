/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.core.task;

/** Receives the result of an internal push task. */
public abstract class ResultCallback {
    protected abstract void onResult(Object result);
}
