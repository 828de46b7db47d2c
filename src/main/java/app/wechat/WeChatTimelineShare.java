/*
 * A WeChat share variant that targets the timeline scene and reports itself as "WEIXIN_CIRCL". It
 * drops image shares whose image is missing or unknown before they reach WeChatShare.
 */
package app.wechat;

import android.app.Activity;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.share.shareparam.ShareParamImage;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WeChatTimelineShare extends WeChatShare {

    public WeChatTimelineShare(Activity context, SocializeConfig socializeConfig) {
        super(context, socializeConfig);
    }

    @Override
    int getScene() {
        return SendMessageToWX.Req.WXSceneTimeline;
    }

    @Override
    public String getPlatformName() {
        return "WEIXIN_CIRCL";
    }

    @Override
    protected void shareImage(ShareParamImage image) {
        // A skipped image returns silently, and this method notifies no listener.
        if (image.getImage() == null || image.getImage().isUnknowImage() == true) {
            return;
        }
        super.shareImage(image);
    }
}
