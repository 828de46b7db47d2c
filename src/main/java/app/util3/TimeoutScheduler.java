/*
 * Fires a timeout failure callback after a delay on one shared scheduler thread. scheduleTimeout
 * queues a task that reports ErrorCode.TIME_OUT_CODE through the listener, with the delay appended
 * to the inner message. shutdown stops that thread and drops pending tasks.
 */
package app.util3;

import com.zalvetia.sdk.listener.LoginAuthCallbacks;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步超时调度器
 */
public abstract class TimeoutScheduler {
    private static ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);

    /**
     * 关闭调度线程池
     */
    public static synchronized void shutdown() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * 启动一个超时任务
     *
     * @param requestId 请求id
     * @param timeoutMs 超时时长(毫秒)
     * @param listener  授权回调
     */
    public static void scheduleTimeout(final String requestId, final long timeoutMs, final LoginAuthCallbacks listener, final long cost48, final long costAuthorize, final long costSignature) {
        // Recreates the executor when it is missing or shut down, so scheduleTimeout still works
        // after shutdown.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = new ScheduledThreadPoolExecutor(1);
        }
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                ErrorCode timeOut = ErrorCode.TIME_OUT_CODE;
                // E.g. timeoutMs 8000 appends 8000 to the inner message, and the three cost values
                // pass through unchanged. The future returned by schedule is discarded, so only
                // shutdown can stop a pending callback.
                listener.getTokenFailed(timeOut.getCode(), timeOut.getMessage(), timeOut.getInnerCode(), timeOut.getInnerMessage() + timeoutMs, requestId, cost48, costAuthorize, costSignature);
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }
}
