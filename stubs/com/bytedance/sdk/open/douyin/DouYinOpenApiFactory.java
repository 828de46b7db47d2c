/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/**
 * Holds the global SDK settings and hands out the API.
 */
public final class DouYinOpenApiFactory {
    private static volatile DouYinOpenSDKConfig config;

    private DouYinOpenApiFactory() {
    }

    /** Keeps config for every API created later; a later call replaces it. */
    public static void initConfig(DouYinOpenSDKConfig config) {
        DouYinOpenApiFactory.config = config;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi(activity, config);
    }
}
