package com.base.socializelib.ui.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.share.shareparam.ShareImage;
import com.base.socializelib.share.shareparam.ShareParamImage;
import com.base.socializelib.share.shareparam.ShareParamWebPage;
import com.base.socializelib.ui.ShareAssistActivity;

import app.account.SdkManager;
import app.share.PlatformSharer;
import share.ShareItem;

/**
 * Shares to QQ ("QQ") or QZone ("QZONE") through the share runtime; QQ answers through this
 * page's activity result, which goes to the SDK.
 */
public class QQAssistActivity extends ShareAssistActivity {

    public static void start(Activity activity, BaseShareParam param, String type, int requestCode) {
        start(activity, QQAssistActivity.class, param, type, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseShareParam param = getShareParam();
        // The runtime's QQ fields: summary is the title, imageUrl the text, linkUrl the page,
        // imagePath a local image and videoPath a remote one.
        ShareItem.Builder item = new ShareItem.Builder()
                .setSummary(param.getTitle())
                .setImageUrl(param.getContent())
                .setLinkUrl(param.getTargetUrl());
        ShareImage image = param instanceof ShareParamImage ? ((ShareParamImage) param).getImage()
                : param instanceof ShareParamWebPage ? ((ShareParamWebPage) param).getThumb() : null;
        if (image != null && image.isLocalImage()) {
            item.setImagePath(image.getLocalPath());
        } else if (image != null && image.isNetImage()) {
            item.setVideoPath(image.getNetImageUrl());
        }
        if ("QZONE".equals(getIntent().getStringExtra(KEY_TYPE))) {
            PlatformSharer.INSTANCE.shareQzone(this, item.build(), resultCallback);
        } else {
            PlatformSharer.INSTANCE.shareQq(this, item.build(), resultCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
