/*
 * Bridges one platform share: share stores the listener and launches ShareDelegateActivity with
 * the result handler, and the ShareResultHandler callbacks later forward to that listener. An
 * instance holds one listener at a time, so starting a new share replaces the one still waiting
 * for results.
 */
package j8;

import android.app.Activity;
import android.content.Context;

import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.ui.ShareDelegateActivity;

/**
 * Shares to one platform ("WEIXIN", "WEIXIN_CIRCL", "QQ", "QZONE", "SINA", "TAPTAP") through
 * ShareDelegateActivity, and passes its results to the share's listener: 200 success, 201 cancel,
 * 202 failure.
 */
public class PlatformShareHandler implements ShareHandler, ShareResultHandler {
    private final Activity activity;
    private final String platform;
    /**
     * Null until share is called; every callback checks it, so results that arrive before a share
     * are dropped.
     */
    private ShareLisener listener;

    /** appContext is the SDK's application context; the share runs from activity. */
    public PlatformShareHandler(Activity activity, Context appContext, String platform) {
        this.activity = activity;
        this.platform = platform;
    }

    @Override
    public void share(ShareHandler handler, BaseShareParam param, ShareLisener listener) {
        this.listener = listener;
        ShareDelegateActivity.start(handler, activity, param, platform);
    }

    @Override
    public void onSuccess(String platform, int code) {
        if (listener != null) {
            listener.onSuccess(platform, code);
        }
    }

    @Override
    public void onError(String platform, int code, String message) {
        if (listener != null) {
            listener.onFailure(platform, code, message);
        }
    }

    @Override
    public void onCancel(String platform) {
        if (listener != null) {
            // ShareResultHandler.onCancel carries no code, so 201 is supplied here; success and
            // error pass their codes through unchanged.
            listener.onCancel(platform, 201);
        }
    }
}
