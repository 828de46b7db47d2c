/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.base;

/**
 * Media carried by a share request.
 */
public interface IMediaObject {
    /** True when the media names at least one non-blank path. */
    boolean checkArgs();
}
