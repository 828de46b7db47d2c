/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.core;

import org.json.JSONObject;

/**
 * Host service through which the open SDK hands its tracking events to the host app.
 */
public interface OpenEventService {
    void sendEventV3(String eventName, JSONObject extra);
}
