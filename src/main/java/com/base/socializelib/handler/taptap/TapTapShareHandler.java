/*
 * Turns a share param into the runtime's hashtag content: the title and text copy over, and the
 * image, if there is one, becomes the hashtag as a local path or a network URL. It then calls
 * PlatformSharer and maps the runtime's three outcomes onto the listener's fixed codes. The
 * runtime's own failure code is dropped; only its message is passed on.
 */
package com.base.socializelib.handler.taptap;

import android.app.Activity;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.share.shareparam.ShareImage;
import com.base.socializelib.share.shareparam.ShareParamImage;

import app.account.ShareCallback;
import app.share.PlatformSharer;
import share.ShareHashtagContent;

/**
 * Shares an image with title and text to TapTap through the share runtime. Results go to the
 * listener (may be null) as "TAPTAP" with 200 success, 201 cancel, 202 failure.
 */
public class TapTapShareHandler {
    private final Activity activity;

    public TapTapShareHandler(Activity activity, SocializeConfig config) {
        this.activity = activity;
    }

    public void share(BaseShareParam param, final ShareLisener listener) {
        // Only ShareParamImage carries an image; a text or web-page param shares with a null
        // hashtag, as does an image param whose image is null.
        ShareImage image = param instanceof ShareParamImage ? ((ShareParamImage) param).getImage() : null;
        // The runtime's TapTap fields: hashtag is the image (a path or an http(s) URL).
        String source = image == null ? null : image.isLocalImage() ? image.getLocalPath() : image.getNetImageUrl();
        ShareHashtagContent content = new ShareHashtagContent.ShareHashtagContentBuilder()
                .setTitle(param.getTitle())
                .setContentDescription(param.getContent())
                .setHashtag(source)
                .build();
        PlatformSharer.INSTANCE.shareTapTap(activity, content, new ShareCallback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess("TAPTAP", 200);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel("TAPTAP", 201);
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (listener != null) {
                    listener.onFailure("TAPTAP", 202, message);
                }
            }
        });
    }
}
