/*
 * Runs a share in stages. It opens a session in ShareRegistry, runs the caller's prepare step in
 * ShareExecutor's background block, then launches the SDK in the onSuccess block. An exception in
 * prepare or in launch, or a launcher that returns false, ends the session as a failure. Each
 * stage checks pending.isFinished again, so a session that ended in the meantime is neither
 * prepared nor launched. startShare returns true on both of its return paths.
 */
package app.share

import android.app.Activity
import app.account.ShareCallback
import app.share.ShareRegistry.PendingShare
import log.Logger

/**
 * 第三方分享的执行模板。
 */
internal object ShareExecutionCoordinator {

    /**
     * 执行分享准备阶段；会话已结束时返回 null。
     */
    private inline fun <T> runPrepare(
        pending: PendingShare,
        prepare: (PendingShare) -> T,
    ): T? {
        // Skipping prepare yields null, which launchAndReport takes to mean there is nothing to
        // launch.
        if (pending.isFinished) return null
        return prepare(pending)
    }

    /**
     * 启动 SDK；派发异常时以失败结束会话，客户端未接收请求时标记失败。
     */
    private fun <T> launchAndReport(
        pending: PendingShare,
        launchSdk: (T, PendingShare) -> Boolean,
        channel: String,
        prepared: T?,
    ) {
        // A null prepared value, whether from a skipped prepare or from the caller's own prepare,
        // returns here without reporting anything to pending.
        if (prepared == null || pending.isFinished) return
        runCatching { launchSdk(prepared, pending) }
            .onFailure {
                Logger.warnWithThrowable(
                    "ShareExecutionCoordinator",
                    "launch failed: channel=$channel, id=${pending.id}",
                    it
                )
                // Reports code -1 with the exception message, or the class name if there is none.
                // For example, a NullPointerException with no message reports
                // "NullPointerException".
                pending.onFail(-1, it.message ?: it.javaClass.simpleName)
            }
            .onSuccess { accepted ->
                if (!accepted) {
                    // A launcher that returns false without throwing is reported through
                    // failIfPending rather than onFail.
                    pending.failIfPending("分享请求未被客户端接收")
                }
            }
    }

    private fun onPrepareFailed(channel: String, pending: PendingShare, throwable: Throwable) {
        Logger.warnWithThrowable(
            "ShareExecutionCoordinator",
            "prepare failed: channel=$channel, id=${pending.id}",
            throwable
        )
        // Uses the same -1 code and message fallback as launch failures, so the code alone does
        // not show which stage failed.
        pending.onFail(-1, throwable.message ?: throwable.javaClass.simpleName)
    }

    /**
     * 分享统一模板：
     * 1) 打开会话；
     * 2) 执行延迟准备；
     * 3) 启动 SDK；
     * 4) 准备与启动异常收敛为分享失败回调。
     */
    fun <T : Any> startShare(
        activity: Activity,
        channel: String,
        callback: ShareCallback?,
        sessionKey: String? = null,
        prepare: (PendingShare) -> T?,
        share: (T, PendingShare) -> Boolean
    ): Boolean {
        // 1) 登记会话。
        val pending = ShareRegistry.open(activity, channel, callback, sessionKey)
        // 2) 会话已结束时，直接返回 true。
        if (pending.isFinished) return true

        // 3) 准备、启动与失败处理交给执行器。
        ShareExecutor.execute(
            background = {
                runPrepare(pending, prepare)
            },
            onSuccess = { prepared ->
                launchAndReport(
                    pending = pending,
                    launchSdk = share,
                    channel = channel,
                    prepared = prepared
                )
            },
            onFailure = { throwable ->
                onPrepareFailed(
                    channel = channel,
                    pending = pending,
                    throwable = throwable
                )
            }
        )
        return true
    }
}
