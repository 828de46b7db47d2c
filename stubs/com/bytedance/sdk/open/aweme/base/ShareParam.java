/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.base;

/**
 * Extra look of a share to the daily feed: its background colours (ARGB ints).
 */
public class ShareParam {
    public int shareDailyBGBaseColor;
    public int shareDailyBGComplementaryColor;
}
