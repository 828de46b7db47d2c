/*
 * A WeChat share variant that targets the chat session scene and reports itself as "WEIXIN",
 * leaving all sharing work to WeChatShare.
 */
package app.wechat;

import android.app.Activity;

import com.base.socializelib.config.SocializeConfig;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WeChatSessionShare extends WeChatShare {

    public WeChatSessionShare(Activity context, SocializeConfig socializeConfig) {
        super(context, socializeConfig);
    }


    @Override
    int getScene() {
        return SendMessageToWX.Req.WXSceneSession;
    }

    @Override
    public String getPlatformName() {
        return "WEIXIN";
    }
}
