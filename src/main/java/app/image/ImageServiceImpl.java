/*
 * Implements the open SDK's image service by passing each load request, with its context and
 * options unchanged, to ImageLoader.
 */
package app.image;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.OpenImageService;
import com.bytedance.sdk.open.aweme.core.image.LoadImageOptions;

public class ImageServiceImpl implements OpenImageService {

    @Override
    public void loadImage(Context context, LoadImageOptions options) {
        ImageLoader.loadImage(context, options);
    }
}
