/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.core.image;

import android.widget.ImageView;

/**
 * One image request from the SDK to the host's OpenImageService: the image's URL and the view
 * that shows it. This stand-in shows no pages of its own, so it never makes one.
 */
public class LoadImageOptions {
    public String url;
    public ImageView targetView;
}
