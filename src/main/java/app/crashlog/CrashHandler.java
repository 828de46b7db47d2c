/*
 * Uploads the crash report, waits, then hands the crash to the handler that was installed before
 * this one, or kills the process if there was none. uncaughtException starts the upload through
 * ErrorReporter and then blocks the crashing thread for three seconds. Whichever reaches passOn
 * first does the hand-off: an upload callback (only while the app is in the foreground) or the
 * code after the wait. The shared AtomicBoolean turns every later passOn call into a no-op.
 */
package app.crashlog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.account.SdkManager;
import app.account.StringIds;
import app.cps.ToastUtils;
import app.cps.WindowUtils;

import http.ResponseCallback;

import log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Handler that was the default when install ran; it is null when none was set, and passOn then
     * kills the process instead.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * Messages sent here run on the main thread: code 100 kills this process and 101 shows the
     * crash toast.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    killProcess();
                    break;
                case 101:
                    showCrashToast();
                    break;
                default:

            }
        }
    };

    private void showCrashToast() {
        Context context = SdkManager.getInstance().getContext();
        ToastUtils.show(context, context.getString(StringIds.zhuzisdk_common_crash_toast));
    }

    private void killProcess() {
        Process.killProcess(Process.myPid());
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // Set when this crash has been passed on, so the previous handler gets it only once.
        final AtomicBoolean passedOn = new AtomicBoolean();
        // Any Exception while building or starting the report is only logged, so the wait and the
        // hand-off below still run.
        try {
            ErrorReporter.reportCrash("Crash", e, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (WindowUtils.isForeground()) {
                        passOn(passedOn, t, e);
                    }
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    // A failed upload leaves the entry cached, so writing the cache now keeps this
                    // crash on disk where a later loadFromDisk can find it.
                    ErrorReporter.flushStorage();
                    if (WindowUtils.isForeground()) {
                        passOn(passedOn, t, e);
                    }
                }
            });
        } catch (Exception ex) {
            Logger.logUnhandled(ex);
        }


        try {
            // Gives the upload up to three seconds to finish before the crash is passed on
            // regardless.
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            Logger.logUnhandled(ex);
        }
        // Runs after the wait whatever the upload result was, unless a callback passed it on.
        passOn(passedOn, t, e);

    }

    /**
     * Hands the crash to the previous handler, once; without one the process is killed, as the
     * platform's default handler would do.
     */
    private void passOn(AtomicBoolean passedOn, Thread t, Throwable e) {
        // Only the first caller flips false to true and continues; any racing or later call
        // returns here.
        if (!passedOn.compareAndSet(false, true)) {
            return;
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            killProcess();
        }
    }

}
