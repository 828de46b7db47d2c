/*
 * Converts a socialize share parameter into a ShareMessage, sends it through
 * PlatformSharer.shareBilibili and maps the runtime's callback onto the listener. The constructor
 * keeps neither argument; each share works only from the activity and parameter it is given.
 */
package k8;

import android.app.Activity;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.share.shareparam.ShareImage;
import com.base.socializelib.share.shareparam.ShareParamImage;

import app.account.ShareCallback;
import app.share.PlatformSharer;
import share.ShareMessage;

/**
 * Shares text or an image as a Bilibili "dynamic" through the share runtime. Results go to the
 * listener as "DYNAMIC" with 200 success, 201 cancel, 202 failure.
 */
public class DynamicShareHandler {

    public DynamicShareHandler(Activity activity, SocializeConfig config) {
    }

    public void share(Activity activity, BaseShareParam param, final ShareLisener listener) {
        // Only ShareParamImage carries an image; any other parameter shares its content as the
        // title alone.
        ShareImage image = param instanceof ShareParamImage ? ((ShareParamImage) param).getImage() : null;
        // The runtime's Bilibili fields: title is the text, the tag the image (a path or a URL).
        ShareMessage.Builder message = new ShareMessage.Builder().setTitle(param.getContent());
        // An unknown image is left out, so the message falls back to text only.
        if (image != null && !image.isUnknowImage()) {
            // A local image is sent by its file path, any other by its net URL.
            message.setSingleTag(image.isLocalImage() ? image.getLocalPath() : image.getNetImageUrl());
        }
        PlatformSharer.INSTANCE.shareBilibili(activity, message.build(), new ShareCallback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess("DYNAMIC", 200);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel("DYNAMIC", 201);
                }
            }

            @Override
            public void onFail(int code, String message) {
                // The runtime's own code is not passed on: every failure reports 202 with the
                // runtime's message.
                if (listener != null) {
                    listener.onFailure("DYNAMIC", 202, message);
                }
            }
        });
    }
}
