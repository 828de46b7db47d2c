/*
 * Acts as an invisible go-between for sharing. `start` stores the result handler in a static field
 * and launches this activity with the share parameters and a platform name. `onCreate` then either
 * starts the matching platform assist activity with `REQ_CODE` or shares to TapTap directly.
 * `onActivityResult` turns the reply Intent's result code into exactly one success, error or
 * cancel callback on the handler, and each of these callbacks finishes the activity.
 * `createResult` builds a reply Intent in the shape `onActivityResult` reads.
 */
package com.base.socializelib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.handler.taptap.TapTapShareHandler;
import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.ui.qq.QQAssistActivity;
import com.base.socializelib.ui.sina.SinaAssistActivity;
import com.base.socializelib.ui.wx.WxAssistActivity;

import h8.FileInspector;

import j8.ShareHandler;
import j8.ShareResultHandler;

public class ShareDelegateActivity extends Activity {

    /**
     * Static so that the instance created by `startActivity` can reach the handler that `start`
     * was given; only `start` assigns it.
     */
    private static ShareHandler ihandler;

    private static final String KEY_PARAM = "share_param";
    private static final String KEY_TYPE = "share_type";

    public static final String REP_KEY_RESULT = "share_result";
    public static final String REP_KEY_EXTRA = "share_extra";

    private static final int REQ_CODE = 1024;

    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_FAIL = 2;

    private String mSocializeMedia;
    private BaseShareParam mShareParam;
    private SocializeConfig mShareConfig;

    /**
     * The handler is stored before `startActivity`, so it is already set when `onCreate` and the
     * result callbacks run; passing 0, 0 removes the opening animation.
     */
    public static void start(ShareHandler handler, Activity activity, BaseShareParam param, String type) {
        ihandler = handler;
        Intent intent = new Intent(activity, ShareDelegateActivity.class);
        intent.putExtra(KEY_PARAM, param);
        intent.putExtra(KEY_TYPE, type);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private void onCancel(String platform) {
        ShareResultHandler handler = getShareHandler();
        if (handler != null) {
            handler.onCancel(platform);
        }
        finish();
    }

    private void onSuccess(String platform, int code) {
        ShareResultHandler handler = getShareHandler();
        if (handler != null) {
            handler.onSuccess(platform, code);
        }
        finish();
    }

    private void onError(String platform, int code, String message) {
        ShareResultHandler handler = getShareHandler();
        if (handler != null) {
            handler.onError(platform, code, message);
        }
        finish();
    }

    /**
     * A handler that is not also a `ShareResultHandler` gets no callbacks, but the activity still
     * finishes.
     */
    private ShareResultHandler getShareHandler() {
        if (ihandler == null) {
            return null;
        }
        if (ihandler instanceof ShareResultHandler) {
            return (ShareResultHandler) ihandler;
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 reports success with code 200, result 2 reports an error with code 202 and the
        // `REP_KEY_EXTRA` text, and result 0 or a missing extra reports cancel; any other value,
        // another request code or null data falls through to cancel below.
        if (requestCode == REQ_CODE && data != null) {
            int result = data.getIntExtra(REP_KEY_RESULT, RESULT_CANCEL);
            if (result == RESULT_SUCCESS) {
                finishWithSuccessResult();
                return;
            } else if (result == RESULT_FAIL) {
                finishWithFailResult(data.getStringExtra(REP_KEY_EXTRA));
                return;
            } else if (result == RESULT_CANCEL) {
                finishWithCancelResult();
                return;
            }
        }
        finishWithCancelResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveParams();
        // A missing or empty type leaves the platform null, so cancel is reported with a null
        // platform.
        if (mSocializeMedia == null) {
            finishWithCancelResult();
            return;
        }
        // The assist activity is launched only on first creation; a recreated instance waits for
        // the result of the launch already made instead of starting a second share.
        if (savedInstanceState == null) {
            switch (mSocializeMedia) {
                case "WEIXIN":
                case "WEIXIN_CIRCL":
                    WxAssistActivity.start(this, mShareParam, mSocializeMedia, REQ_CODE);
                    break;
                case "SINA":
                    SinaAssistActivity.start(this, mShareParam, REQ_CODE);
                    break;
                case "QQ":
                case "QZONE":
                    QQAssistActivity.start(this, mShareParam, mSocializeMedia, REQ_CODE);
                    break;
                case "TAPTAP":
                    // The TapTap share runs inline with a null second argument, and the activity
                    // finishes without calling any handler callback.
                    new TapTapShareHandler(this, mShareConfig).share(mShareParam, null);
                    finish();
                    break;
                default:
                    finishWithCancelResult();
                    break;
            }
        }
    }

    private void resolveParams() {
        Intent intent = getIntent();
        mShareParam = (BaseShareParam) intent.getSerializableExtra(KEY_PARAM);
        // The configuration is read from a static field and not from the Intent.
        mShareConfig = FileInspector.socializeConfig;
        String type = intent.getStringExtra(KEY_TYPE);
        if (!TextUtils.isEmpty(type)) {
            mSocializeMedia = type;
        }
    }

    /**
     * Every exit, including the result callbacks, goes through here, so closing is never animated.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void finishWithSuccessResult() {
        onSuccess(mSocializeMedia, 200);
    }

    private void finishWithCancelResult() {
        onCancel(mSocializeMedia);
    }

    private void finishWithFailResult(String errMsg) {
        onError(mSocializeMedia, 202, errMsg);
    }

    public static Intent createResult(int result) {
        return createResult(result, null);
    }

    /**
     * The extra may be null; only `REP_KEY_RESULT` decides the outcome.
     */
    public static Intent createResult(int result, String extra) {
        Intent intent = new Intent();
        intent.putExtra(REP_KEY_RESULT, result);
        intent.putExtra(REP_KEY_EXTRA, extra);
        return intent;
    }
}
