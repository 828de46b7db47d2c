/*
 * Lazily creates one shared Handler on the main looper, using double-checked locking.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread helpers. Unlike SdkManager.getMainHandler(), the handler here is never null.
 */
public final class ThreadUtils {

    private static volatile Handler mainHandler;

    private ThreadUtils() {}

    /** A Handler on the main looper, created on first use. */
    public static Handler getMainHandler() {
        // Copied into a local so the fast path reads the volatile field once, and the handler
        // returned is the one that was checked.
        Handler handler = mainHandler;
        if (handler == null) {
            synchronized (ThreadUtils.class) {
                handler = mainHandler;
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    mainHandler = handler;
                }
            }
        }
        return handler;
    }
}
