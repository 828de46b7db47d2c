/*
 * Hands each image request of the Douyin SDK to util.ImageLoader and puts the loaded bitmap into
 * the request's target view; a failed load is only logged, leaving the view as it was.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import app.account.DefaultResultCallback;

import com.bytedance.sdk.open.aweme.core.image.LoadImageOptions;

import log.Logger;

/**
 * Loads the Douyin SDK's image requests with the SDK's own image downloader, util.ImageLoader.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void loadImage(Context context, LoadImageOptions options) {
        // A request without a URL or a target view is dropped with no log and no callback.
        if (options == null || options.url == null || options.targetView == null) {
            return;
        }
        util.ImageLoader.loadBitmap(options.url, new DefaultResultCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                options.targetView.setImageBitmap(bitmap);
            }

            @Override
            public void onError(int code, String message) {
                Logger.error("ImageLoader", "load " + options.url + " failed: " + code + " " + message);
            }
        });
    }
}
