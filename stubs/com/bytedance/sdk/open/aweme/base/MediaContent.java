/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.base;

/**
 * Wraps the media of one share request.
 */
public class MediaContent {
    public IMediaObject mMediaObject;
}
