/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.core.task;

import com.mob.pushsdk.core.log.MobLogger;

/** Internal task helpers. */
public final class TaskExecutor {
    private TaskExecutor() {
    }

    /** A task whose failures are logged instead of ending its thread. */
    public abstract static class SafeTask implements Runnable {
        public abstract void safeRun();

        @Override
        public final void run() {
            try {
                safeRun();
            } catch (Throwable t) {
                MobLogger.getInstance().error(t);
            }
        }
    }
}
