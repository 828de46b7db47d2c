/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.base;

/**
 * Images shared either as an album (a slide set) or as separate pictures.
 */
public class ImageAlbumObject extends ImageObject {
    private boolean imageAlbum;

    public void setImageAlbum(boolean imageAlbum) {
        this.imageAlbum = imageAlbum;
    }
}
