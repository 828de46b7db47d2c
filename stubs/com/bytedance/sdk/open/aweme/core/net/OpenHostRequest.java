/*
 * Stand-in for the Douyin (ByteDance) open SDK's network layer, which is served only from the
 * vendor's own Maven repository. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.core.net;

/** One request of the open SDK: URL and, for a POST, its JSON body. */
public class OpenHostRequest {
    final String url;
    final JsonRequestBody body;
    final boolean hostCommonParams;

    private OpenHostRequest(Builder builder) {
        this.url = builder.url;
        this.body = builder.body;
        this.hostCommonParams = builder.hostCommonParams;
    }

    public static class Builder {
        private final String url;
        private JsonRequestBody body;
        private boolean hostCommonParams;

        public Builder(String url) {
            this.url = url;
        }

        public Builder post(JsonRequestBody body) {
            this.body = body;
            return this;
        }

        /** The real SDK adds the host app's common parameters; the stand-in has none to add. */
        public Builder addHostCommonParams(boolean add) {
            this.hostCommonParams = add;
            return this;
        }

        public OpenHostRequest build() {
            return new OpenHostRequest(this);
        }
    }
}
