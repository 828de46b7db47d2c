/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.base;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Images to share, as paths or content URIs.
 */
public class ImageObject implements IMediaObject {
    public ArrayList<String> mImagePaths;

    @Override
    public boolean checkArgs() {
        return hasPath(mImagePaths);
    }

    static boolean hasPath(ArrayList<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return false;
        }
        for (String path : paths) {
            if (TextUtils.isEmpty(path) || path.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
