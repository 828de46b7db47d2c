/*
 * Runs a Weibo share in its own activity. onCreate builds a SinaShare from the static socialize
 * config and starts it with the page's share parameter, onActivityResult passes Weibo's reply on
 * to it, and onDestroy releases it.
 */
package com.base.socializelib.ui.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.ui.ShareAssistActivity;

import app.share.sina.SinaShare;
import h8.FileInspector;

/**
 * Shares to Weibo; Weibo answers through this page's activity result.
 */
public class SinaAssistActivity extends ShareAssistActivity {
    private SinaShare sinaShare;

    public static void start(Activity activity, BaseShareParam param, int requestCode) {
        start(activity, SinaAssistActivity.class, param, "SINA", requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same static config object is used by WxAssistActivity.
        sinaShare = new SinaShare(this, FileInspector.socializeConfig);
        sinaShare.share(getShareParam(), resultListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // sinaShare is assigned in onCreate, which runs before any activity result reaches this
        // page.
        sinaShare.onActivityResult(this, requestCode, resultCode, data, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sinaShare.release();
    }
}
