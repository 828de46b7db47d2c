/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.common.model;

/**
 * A request passed between the host app and Douyin.
 */
public abstract class BaseReq {
    /** Kind of request, one of the TYPE_ values of its class. */
    public abstract int getType();
}
