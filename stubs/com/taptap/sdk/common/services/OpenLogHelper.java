/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.common.services;

import java.util.Map;

/**
 * Reports one module's business events.
 */
public interface OpenLogHelper {
    void reportBusinessLog(String action, Map<String, String> params);
}
