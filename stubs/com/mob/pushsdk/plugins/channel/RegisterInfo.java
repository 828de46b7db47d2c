/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in com.mob.pushsdk.plugins.channel.AbstractPushChannel only.
 */
package com.mob.pushsdk.plugins.channel;

/** A vendor channel's registration result: its token and the report it belongs to. */
public class RegisterInfo {
    private final String channel;
    private final String token;
    private final String reportId;
    private final String reportExtra;

    public RegisterInfo(String channel, String token, String reportId, String reportExtra) {
        this.channel = channel;
        this.token = token;
        this.reportId = reportId;
        this.reportExtra = reportExtra;
    }

    public String getChannel() {
        return channel;
    }

    public String getToken() {
        return token;
    }

    public String getReportId() {
        return reportId;
    }

    public String getReportExtra() {
        return reportExtra;
    }
}
