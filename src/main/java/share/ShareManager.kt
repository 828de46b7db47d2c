/*
 * Holds the single active ShareHandler, which starts as NoopRuntime, and installs a runtime lazily
 * the first time runtimeHandler, hasRuntime or share is used. Installation invokes a static
 * install method reflectively. registerRuntime swaps the handler under the same lock, so
 * hasRuntime reports true only after something other than NoopRuntime has been registered. If the
 * installer class is missing, the no-op handler stays and only a debug line is logged.
 */
package share

import app.account.ShareCallback
import app.account.ShareContent
import android.app.Activity
import com.selteto.share.runtime.ShareRuntimeInstaller
import log.Logger

/**
 * 主分享管理器，处理 open graph 分享路径。
 *
 * ## 初始化
 *
 * | 方法 | 说明 |
 * |------|------|
 * | [hasRuntime] | 确保分享运行时可用。若尚未初始化则触发安装。返回当前是否持有有效 runtime（非 NoopRuntime） |
 * | [registerRuntime] | 注册自定义分享运行时实现 |
 *
 * 扩展分享动作经由 [runtimeHandler] 获取运行时实例后执行。
 */
object ShareManager {

    /**
     * Set before installRuntime runs, so a failed install is never retried. A reentrant call from
     * inside install also returns immediately instead of recursing.
     */
    private var initialized: Boolean = false

    private val lock = Any()

    private var runtime: ShareHandler = NoopRuntime

    /**
     * 获取当前 runtime 实例，并在首次访问时完成安装。
     */
    val runtimeHandler: ShareHandler
        get() {
            ensureInitialized()
            return runtime
        }

    private fun ensureInitialized() {
        // The fast path skips the lock after the first call, and the second check inside
        // synchronized stops two threads from both installing.
        if (initialized) return
        synchronized(lock) {
            if (!initialized) {
                initialized = true
                installRuntime()
            }
        }
    }

    /**
     * 检测是否已加载真实运行时，首次访问将触发安装。
     */
    @JvmStatic
    fun hasRuntime(): Boolean {
        ensureInitialized()
        return runtime !== NoopRuntime
    }

    /**
     * 注册 runtime 实现。
     *
     * @param runtime 自定义 runtime 实例
     */
    @JvmStatic
    fun registerRuntime(runtime: ShareHandler) {
        synchronized(lock) {
            this.runtime = runtime
            Logger.debugWithTag(TAG, "registerRuntime: runtime=${runtime::class.java.name}")
        }
    }

    /**
     * 触发 open graph 分享事件。
     *
     * @param activity 当前 [Activity]
     * @param sharedContent open graph 载荷
     * @param callback 分享结果回调
     * @return runtime 的处理结果；执行异常时为 true
     */
    @JvmStatic
    fun share(
        activity: Activity,
        sharedContent: ShareContent,
        callback: ShareCallback?,
    ): Boolean {
        ensureInitialized()
        return runCatching {
            // A runtime that throws still counts as handled (true). The failure goes to the
            // callback as code -1, carrying the exception message or, if there is none, the class
            // name.
            val handled = runtime.shareOpenGraph(activity, sharedContent, callback)
            handled
        }.onFailure { throwable ->
            Logger.warnWithThrowable(TAG, "share failed", throwable)
            callback?.onFail(-1, throwable.message ?: throwable.javaClass.simpleName)
        }.getOrDefault(true).also { handled ->
            Logger.debugWithTag(TAG, "share: type=${sharedContent.type}, handled=$handled")
        }
    }

    private const val TAG = "ShareManager"

    private fun installRuntime() {
        runCatching {
            ShareRuntimeInstaller.javaClass.getDeclaredMethod("install").invoke(null)
        }.onFailure { throwable ->
            when {
                // A missing class may surface directly or wrapped as the cause of the reflective
                // call's exception; both cases are treated as having no runtime.
                throwable is ClassNotFoundException ||
                    throwable.cause is ClassNotFoundException ->
                    Logger.debugWithTag(TAG, "share runtime not found, keeping no-op runtime")

                else ->
                    Logger.warnWithThrowable(TAG, "install share runtime failed", throwable)
            }
        }
    }
}
