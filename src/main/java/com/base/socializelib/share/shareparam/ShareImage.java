/*
 * Describes one image to share, made by fromFile or fromUrl so only one of its two sources is set.
 * The is-methods classify it, and a non-empty local path takes precedence over the URL.
 */
package com.base.socializelib.share.shareparam;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

/**
 * An image to share: a local file, or an http(s) URL to download. Neither makes it unknown.
 */
public class ShareImage implements Serializable {
    private final String localPath;
    private final String netImageUrl;

    private ShareImage(String localPath, String netImageUrl) {
        this.localPath = localPath;
        this.netImageUrl = netImageUrl;
    }

    public static ShareImage fromFile(String localPath) {
        return new ShareImage(localPath, null);
    }

    public static ShareImage fromUrl(String url) {
        return new ShareImage(null, url);
    }

    public boolean isLocalImage() {
        return !TextUtils.isEmpty(localPath);
    }

    public boolean isNetImage() {
        return !isLocalImage() && !TextUtils.isEmpty(netImageUrl)
                && (netImageUrl.startsWith("http://") || netImageUrl.startsWith("https://"));
    }

    public boolean isUnknowImage() {
        return !isLocalImage() && !isNetImage();
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * Null when no local path is set.
     */
    public File getLocalFile() {
        return isLocalImage() ? new File(localPath) : null;
    }

    public String getNetImageUrl() {
        return netImageUrl;
    }
}
