/*
 * Stand-in for the Douyin (ByteDance) open SDK's network layer, which is served only from the
 * vendor's own Maven repository. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.core.net;

import org.json.JSONObject;

/** A JSON request body. */
public class JsonRequestBody {
    private final JSONObject json;

    public JsonRequestBody(JSONObject json) {
        this.json = json;
    }

    String content() {
        return json == null ? "{}" : json.toString();
    }
}
