/*
 * Shares text, an image or a web page to WeChat through the WeChat open SDK, using the scene the
 * subclass returns. initAppKey reads the app id from the platform config, and authorize must run
 * after it to create and register the API object; without both, send reports the not-installed
 * message. Images and thumbnails are read on a worker thread and capped at WeChat's sizes, then
 * the message is built on the main thread. Each sent request is opened in ShareRegistry under a
 * transaction id, and its result reaches the share listener as codes 200, 201 or 202.
 */
package app.wechat;

import android.app.Activity;
import android.text.TextUtils;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.ShareImage;
import com.base.socializelib.share.shareparam.ShareParamImage;
import com.base.socializelib.share.shareparam.ShareParamText;
import com.base.socializelib.share.shareparam.ShareParamWebPage;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import app.account.ShareCallback;
import app.share.ShareRegistry;
import app.share.sina.BackHandler;
import o8.ResourceUtil;
import sharebase.BaseShareHandler;

/**
 * Share to WeChat; the subclass picks the scene (chat or timeline). WeChat answers through the
 * app's WeChat entry activity, which settles the share registered here under its transaction.
 */
public abstract class WeChatShare extends BaseShareHandler {
    /** WeChat takes images of at most 512 KB and thumbnails of at most 32 KB. */
    private static final int MAX_IMAGE_BYTES = 512 * 1024;
    private static final int MAX_THUMB_BYTES = 32 * 1024;

    private String appId;
    private IWXAPI api;

    public WeChatShare(Activity activity, SocializeConfig socializeConfig) {
        super(activity, socializeConfig);
    }

    /** SendMessageToWX.Req scene of this share. */
    abstract int getScene();

    @Override
    public void initAppKey() {
        Map<String, String> info = config.getPlatformConfig().getPlatformDevInfo(getPlatformName());
        // A missing platform entry or key leaves appId null, and authorize then skips creating the
        // API.
        appId = info == null ? null : info.get("app_id");
    }

    @Override
    public void authorize() {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // The true argument asks the WeChat SDK to check the signature of the WeChat app.
        api = WXAPIFactory.createWXAPI(getContext(), appId, true);
        api.registerApp(appId);
    }

    @Override
    protected void shareText(ShareParamText param) {
        // Only the content is checked; the title may be null and is passed on as the message
        // title.
        if (TextUtils.isEmpty(param.getContent())) {
            fail(ResourceUtil.getStringId(getContext(), "share_sdk_invalidParam"));
            return;
        }
        WXTextObject text = new WXTextObject();
        text.text = param.getContent();
        send(text, param.getTitle(), param.getContent(), null);
    }

    @Override
    protected void shareImage(final ShareParamImage param) {
        final ShareImage image = param.getImage();
        // An unknown image fails at once on the calling thread, before any worker is started.
        if (image == null || image.isUnknowImage()) {
            fail(ResourceUtil.getStringId(getContext(), "share_sdk_invalidParam"));
            return;
        }
        // BackHandler.toBytes must run off the main thread, so reading is posted to
        // runOnWorkerThread and the result is handed back through runOnMainThread.
        runOnWorkerThread(() -> {
            byte[] data = readImage(image, MAX_IMAGE_BYTES);
            runOnMainThread(() -> {
                // Null means the image could not be read or was over 512 KB; both report the same
                // invalid-parameter failure.
                if (data == null) {
                    fail(ResourceUtil.getStringId(getContext(), "share_sdk_invalidParam"));
                    return;
                }
                WXImageObject object = new WXImageObject();
                object.imageData = data;
                send(object, param.getTitle(), param.getContent(), null);
            });
        });
    }

    @Override
    protected void shareWebPage(final ShareParamWebPage param) {
        if (TextUtils.isEmpty(param.getTargetUrl())) {
            fail(ResourceUtil.getStringId(getContext(), "share_sdk_invalidParam"));
            return;
        }
        runOnWorkerThread(() -> {
            // A thumbnail that cannot be read leaves the page without one.
            byte[] thumb = param.getThumb() == null ? null : readImage(param.getThumb(), MAX_THUMB_BYTES);
            runOnMainThread(() -> {
                WXWebpageObject page = new WXWebpageObject();
                page.webpageUrl = param.getTargetUrl();
                send(page, param.getTitle(), param.getContent(), thumb);
            });
        });
    }

    /** The image's bytes within maxBytes (local images are re-encoded when larger), or null. */
    private byte[] readImage(ShareImage image, int maxBytes) {
        // Local files are compressed by shareutil.ImageUtil to fit maxBytes, while remote images
        // are downloaded whole and dropped if larger; for example, a 40 KB remote thumbnail
        // against the 32 KB cap gives null.
        if (image.isLocalImage()) {
            return shareutil.ImageUtil.compressImage(getContext(),
                    android.net.Uri.fromFile(image.getLocalFile()), maxBytes, true);
        }
        byte[] data = BackHandler.toBytes(image);
        return data != null && data.length <= maxBytes ? data : null;
    }

    private void send(WXMediaMessage.IMediaObject object, String title, String description, byte[] thumb) {
        ShareLisener listener = getShareListener();
        // A null api means authorize did not create one; that case and a missing WeChat app both
        // report the not-installed message.
        if (api == null || !api.isWXAppInstalled()) {
            fail(ResourceUtil.getStringId(getContext(), "share_sdk_not_install"));
            return;
        }
        WXMediaMessage message = new WXMediaMessage(object);
        message.title = title;
        message.description = description;
        message.thumbData = thumb;
        // The answer comes back with this transaction through the WeChat entry activity.
        ShareRegistry.PendingShare pending = ShareRegistry.INSTANCE.open(getContext(), "wechat",
                new ResultToListener(getPlatformName(), listener), null);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = pending.getId();
        req.message = message;
        req.scene = getScene();
        // Only a request WeChat accepted is armed to wait for its answer; a refused one is settled
        // at once as failure 202.
        if (api.sendReq(req)) {
            pending.markArmed();
        } else {
            pending.onFail(202, "WeChat did not take the request");
        }
    }

    /**
     * Failures found before a request is sent skip the registry and go straight to the listener
     * with code 202 and the localized message.
     */
    private void fail(int messageId) {
        ShareLisener listener = getShareListener();
        if (listener != null) {
            listener.onFailure(getPlatformName(), 202, getContext().getString(messageId));
        }
    }

    /** Turns the share's result into the listener's codes: 200 success, 201 cancel, 202 failure. */
    private static final class ResultToListener implements ShareCallback {
        private final String platform;
        private final ShareLisener listener;

        ResultToListener(String platform, ShareLisener listener) {
            this.platform = platform;
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            // The listener may be null, in which case the result is dropped.
            if (listener != null) {
                listener.onSuccess(platform, 200);
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onCancel(platform, 201);
            }
        }

        @Override
        public void onFail(int code, String message) {
            if (listener != null) {
                listener.onFailure(platform, 202, message);
            }
        }
    }
}
