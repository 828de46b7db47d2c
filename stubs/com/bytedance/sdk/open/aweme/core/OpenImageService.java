/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.core;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.image.LoadImageOptions;

/**
 * Image loader that the host gives the SDK for the pictures on its own pages.
 */
public interface OpenImageService {
    void loadImage(Context context, LoadImageOptions options);
}
