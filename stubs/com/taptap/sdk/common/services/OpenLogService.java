/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.common.services;

/**
 * Hands each module a reporter for its business events, registered in ServiceManager.
 */
public interface OpenLogService {
    /** The reporter for module at version, or null when events cannot be reported. */
    OpenLogHelper obtainOpenlog(String module, String version);
}
