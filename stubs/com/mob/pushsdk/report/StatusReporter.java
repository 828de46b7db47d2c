/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.report;

import com.mob.pushsdk.core.log.MobLogger;

import java.util.HashMap;

/** Reports channel registration statuses to the push server. */
public final class StatusReporter {
    private static final StatusReporter INSTANCE = new StatusReporter();

    public static StatusReporter getInstance() {
        return INSTANCE;
    }

    /** No push server: the report is only logged. */
    public void report(String reportId, int status, String message, String extra,
                       HashMap<String, Object> params) {
        MobLogger.getInstance().debug("status report not sent (no push server): id=" + reportId
                + ", status=" + status + ", msg=" + message + ", params=" + params);
    }
}
