/*
 * Stand-in for the Douyin (ByteDance) open SDK's network layer, which is served only from the
 * vendor's own Maven repository. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.core.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of one request: the HTTP status and body, or the throwable when no answer came (code
 * -1).
 */
public class OpenHostResponse {
    public final int code;
    public final String message;
    public final Throwable throwable;
    public final Body body;

    OpenHostResponse(int code, String message, Throwable throwable, Body body) {
        this.code = code;
        this.message = message;
        this.throwable = throwable;
        this.body = body;
    }

    /** A 2xx answer. */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    /** The response body text. */
    public static class Body {
        private final String text;

        Body(String text) {
            this.text = text;
        }

        /** The body as a JSON object, or null when it is not one. */
        public JSONObject jsonBody() {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
