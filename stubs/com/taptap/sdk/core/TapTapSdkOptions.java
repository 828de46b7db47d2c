/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.core;

/**
 * The game's TapTap credentials and settings, given to TapTapSdk.init.
 */
public class TapTapSdkOptions {
    /** Region for players in mainland China. */
    public static final int REGION_CN = 0;
    /** Region for players elsewhere. */
    public static final int REGION_GLOBAL = 1;

    public final String clientId;
    public final String clientToken;
    /** REGION_CN or REGION_GLOBAL. */
    public final int region;
    /** Whether the SDK writes its info-level log lines. */
    public boolean enableLog;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }
}
