/*
 * start passes the param and platform as extras and suppresses the opening animation. The subclass
 * reads the param with getShareParam, runs the share, and hands resultListener or resultCallback
 * to the platform code. Both end in finishWith, which puts the outcome in the Intent that
 * ShareDelegateActivity builds and then finishes.
 */
package com.base.socializelib.ui;

import android.app.Activity;
import android.content.Intent;

import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.BaseShareParam;

import app.account.ShareCallback;

/**
 * Base of the invisible pages that run one platform's share for ShareDelegateActivity and finish
 * with its result ({@link ShareDelegateActivity#createResult}).
 */
public abstract class ShareAssistActivity extends Activity {
    protected static final String KEY_PARAM = "share_param";
    protected static final String KEY_TYPE = "share_type";

    /** Opens page for a result with the share's param and platform. */
    protected static void start(Activity activity, Class<? extends ShareAssistActivity> page,
                                BaseShareParam param, String type, int requestCode) {
        Intent intent = new Intent(activity, page);
        intent.putExtra(KEY_PARAM, param);
        intent.putExtra(KEY_TYPE, type);
        activity.startActivityForResult(intent, requestCode);
        // Zero enter and exit animations let the invisible page open without a visible transition.
        activity.overridePendingTransition(0, 0);
    }

    protected BaseShareParam getShareParam() {
        // Yields null when the Intent carries no param extra.
        return (BaseShareParam) getIntent().getSerializableExtra(KEY_PARAM);
    }

    /** Listener codes: 200 success, 201 cancel (also when reported as a failure), 202 failure. */
    protected final ShareLisener resultListener = new ShareLisener() {
        @Override
        public void onSuccess(String platform, int code) {
            finishWith(ShareDelegateActivity.RESULT_SUCCESS, null);
        }

        @Override
        public void onFailure(String platform, int code, String message) {
            // With code 201 the message is still passed on, so onFailure("WEIXIN", 201, "x")
            // finishes as RESULT_CANCEL with "x"; onCancel passes none.
            finishWith(code == 201 ? ShareDelegateActivity.RESULT_CANCEL : ShareDelegateActivity.RESULT_FAIL, message);
        }

        @Override
        public void onCancel(String platform, int code) {
            finishWith(ShareDelegateActivity.RESULT_CANCEL, null);
        }
    };

    /** The same results, from the share runtime. */
    protected final ShareCallback resultCallback = new ShareCallback() {
        @Override
        public void onSuccess() {
            finishWith(ShareDelegateActivity.RESULT_SUCCESS, null);
        }

        @Override
        public void onCancel() {
            finishWith(ShareDelegateActivity.RESULT_CANCEL, null);
        }

        @Override
        public void onFail(int code, String message) {
            finishWith(ShareDelegateActivity.RESULT_FAIL, message);
        }
    };

    private void finishWith(int result, String extra) {
        // The activity result is RESULT_OK in every case, so the caller must read the outcome from
        // the Intent, not from the result code.
        setResult(RESULT_OK, ShareDelegateActivity.createResult(result, extra));
        finish();
    }

    @Override
    public void finish() {
        // Overridden so that any finish, not only finishWith, closes without the exit animation.
        super.finish();
        overridePendingTransition(0, 0);
    }
}
