/*
 * Base class for sharing to one platform. share stores the listener and lets the subclass load
 * keys and register, then picks a subclass hook by the param's runtime type. Subclasses get the
 * activity, a main-thread runner and a worker thread that every handler shares, and they report
 * results through getShareListener. onActivityResult can replace the listener, and release clears
 * it together with queued main-thread tasks.
 */
package sharebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.base.socializelib.config.SocializeConfig;
import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.BaseShareParam;
import com.base.socializelib.share.shareparam.ShareParamImage;
import com.base.socializelib.share.shareparam.ShareParamText;
import com.base.socializelib.share.shareparam.ShareParamWebPage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One platform's share in the socialize layer. {@link #share} reads the platform's keys
 * ({@link #initAppKey}), registers with the platform ({@link #authorize}) and hands the param to
 * the matching shareText / shareImage / shareWebPage. Results go to the share's listener.
 */
public abstract class BaseShareHandler {
    /**
     * Static, so all handlers in the process share one background thread, and their worker tasks
     * run one at a time in the order they were submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    protected final SocializeConfig config;
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ShareLisener shareListener;

    public BaseShareHandler(Activity activity, SocializeConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public abstract String getPlatformName();

    /** Reads the platform's keys from the config. */
    public abstract void initAppKey();

    /** Registers the app with the platform's SDK. */
    public abstract void authorize();

    protected abstract void shareText(ShareParamText param);

    protected abstract void shareImage(ShareParamImage param);

    protected abstract void shareWebPage(ShareParamWebPage param);

    /**
     * Shares param; the result goes to listener. A param of no known kind fails with 202.
     */
    public void share(BaseShareParam param, ShareLisener listener) {
        // Stored before the hooks run, so a subclass reading getShareListener during initAppKey,
        // authorize or a share hook already sees this listener.
        shareListener = listener;
        initAppKey();
        authorize();
        if (param instanceof ShareParamImage) {
            shareImage((ShareParamImage) param);
        } else if (param instanceof ShareParamWebPage) {
            shareWebPage((ShareParamWebPage) param);
        } else if (param instanceof ShareParamText) {
            shareText((ShareParamText) param);
        } else if (listener != null) {
            listener.onFailure(getPlatformName(), 202, "unsupported share param");
        }
    }

    public Activity getContext() {
        return activity;
    }

    /** Null before share and after release. */
    public ShareLisener getShareListener() {
        return shareListener;
    }

    /** Runs task on the main thread: at once when already there. */
    public void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /** Runs task on the share worker thread (image reading and downloads). */
    public void runOnWorkerThread(Runnable task) {
        WORKER.execute(task);
    }

    /**
     * The launching activity's result, passed on by the share page. A non-null listener takes
     * over the share's results.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                 ShareLisener listener) {
        // A null listener keeps the one set by share, so a result without its own listener still
        // reports to the first caller.
        if (listener != null) {
            shareListener = listener;
        }
    }

    /** Drops the listener and any result task not yet run. */
    public void release() {
        // Removes every post of this handler's main Handler that has not run yet; tasks already
        // given to the worker thread still run.
        mainHandler.removeCallbacksAndMessages(null);
        shareListener = null;
    }
}
