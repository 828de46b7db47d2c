/*
 * Runs a WeChat share in its own activity. The KEY_TYPE extra picks the timeline handler for
 * "WEIXIN_CIRCL" and the chat handler otherwise, both built on the static socialize config. The
 * handler is started with the page's share parameter and released in onDestroy.
 */
package com.base.socializelib.ui.wx;

import android.app.Activity;
import android.os.Bundle;

import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.ui.ShareAssistActivity;

import app.wechat.WeChatSessionShare;
import app.wechat.WeChatTimelineShare;
import h8.FileInspector;
import sharebase.BaseShareHandler;

/**
 * Shares to a WeChat chat ("WEIXIN") or the timeline ("WEIXIN_CIRCL"); WeChat's answer arrives
 * through the app's WeChat entry activity.
 */
public class WxAssistActivity extends ShareAssistActivity {
    private BaseShareHandler shareHandler;

    public static void start(Activity activity, BaseShareParam param, String type, int requestCode) {
        start(activity, WxAssistActivity.class, param, type, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or other type, such as "WEIXIN" or null, falls to the chat share.
        if ("WEIXIN_CIRCL".equals(getIntent().getStringExtra(KEY_TYPE))) {
            shareHandler = new WeChatTimelineShare(this, FileInspector.socializeConfig);
        } else {
            shareHandler = new WeChatSessionShare(this, FileInspector.socializeConfig);
        }
        shareHandler.share(getShareParam(), resultListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shareHandler.release();
    }
}
