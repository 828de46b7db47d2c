/*
 * Shared state of one platform login: the activity and app id fixed at construction, plus a
 * listener that login stores and release clears. Subclasses call the base login first, then start
 * the authorization and deliver results through getListener, using post to reach the main thread.
 */
package j8;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.base.socializelib.interfcace.ILoginListener;

/**
 * Base of one platform's login. Holds the activity, the platform app id and the listener of the
 * login in progress; subclasses start the platform's authorization in {@link #login}.
 */
public abstract class BaseSocialLogin {
    private final Activity activity;
    private final String appId;
    /**
     * Bound to the main looper whatever thread builds the object, so posted tasks always run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ILoginListener listener;

    public BaseSocialLogin(Activity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
    }

    /** The platform's name in listener failures, e.g. "WEIXIN". */
    public abstract String getPlatformName();

    /** Keeps the listener; subclasses call this first, then start the authorization. */
    public void login(String type, ILoginListener listener) {
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAppId() {
        return appId;
    }

    /** Null before login and after release. */
    public ILoginListener getListener() {
        return listener;
    }

    /** Runs the task on the main thread, after the current one. */
    public void post(Runnable task) {
        handler.post(task);
    }

    /** Drops the listener and any posted task that has not run yet. */
    public void release() {
        // Pending tasks are removed first, so a result already posted does not run after release
        // and find the listener gone.
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
