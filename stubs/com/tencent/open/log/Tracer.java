/*
 * Stand-in for the QQ Connect SDK (com.tencent.open.log), a vendor jar that is not served by Maven
 * Central. Written from the calls in this project only.
 */
package com.tencent.open.log;

/**
 * Custom log output for the SDK (Tencent.setCustomLogger). Levels are the android.util.Log ones.
 */
public abstract class Tracer {

    protected abstract void doTrace(int level, Thread thread, long time, String tag, String msg, Throwable tr);

    /**
     * Entry used by the SDK: stamps the current thread and time.
     */
    public final void trace(int level, String tag, String msg, Throwable tr) {
        doTrace(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, tr);
    }
}
