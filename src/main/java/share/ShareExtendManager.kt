package share

import app.account.ShareCallback
import android.app.Activity
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import log.Logger
import share.ShareCallback as PlatformShareCallback
import share.ShareContent as PlatformShareRequest

/**
 * 扩展分享管理器，处理非 open graph 路径的分享事件：
 * 解析平台回调、处理 intent、图片保存。
 *
 * ## 初始化
 *
 * | 方法 | 说明 |
 * |------|------|
 * | [initialize] | 初始化管理器（确保分享运行时可用），返回是否持有有效运行时 |
 *
 * ## 平台支持
 *
 * | 方法 | 说明 |
 * |------|------|
 * | [getSupportedPlatforms] | 获取运行时支持的分享平台列表 |
 *
 * ## 回调分发
 *
 * | 方法 | 说明 |
 * |------|------|
 * | [sharePlatform] | 执行扩展平台分享，业务回调通过 PlatformShareCallback 分发 |
 * | [handleIntent] | 处理平台回调 intent |
 * | [handleIntentWithCallback] | 处理平台回调 intent，绑定外部 ShareCallback 以接收失败结果 |
 *
 * ## 图片保存
 *
 * | 方法 | 说明 |
 * |------|------|
 * | [saveImage] | 触发图片保存/导出能力 |
 *
 * 运行时抛出的异常在内部消化，返回 Boolean 表示事件是否被消费/处理中。
 * 失败反馈通过回调分发。
 */
object ShareExtendManager {

    /**
     * 获取当前运行时支持的扩展分享平台列表。
     *
     * 获取失败时返回空列表。
     *
     * @return 当前支持的 [SharePlatform] 列表
     */
    @JvmStatic
    fun getSupportedPlatforms(): List<SharePlatform> {
        // Any failure, including one during runtime installation, is logged and yields an empty
        // list.
        return runCatching { ShareManager.runtimeHandler.getTargets() }
            .onFailure { Logger.warnWithThrowable(TAG, "getSupportedPlatforms failed", it) }
            .getOrDefault(emptyList())
    }

    /**
     * 处理平台返回到宿主的 [Intent]。
     *
     * 所有运行时转发异常内部消化，不向调用侧传播。
     *
     * @param activity 处理平台返回的 [Activity]
     * @param intent 平台返回的 [Intent]
     * @return true 表示 intent 已被处理
     */
    @JvmStatic
    fun handleIntent(activity: Activity, intent: Intent?): Boolean {
        // No callback is passed, so failures are only logged.
        return handleIntentWithCallback(activity, intent)
    }

    /**
     * 处理平台返回到宿主的 [Intent]，并允许业务传入回调接收结果。
     *
     * @param activity 处理平台返回的 [Activity]
     * @param intent 平台返回的 [Intent]
     * @param callback 平台结果回调
     * @return true 表示 intent 已被处理
     */
    @JvmStatic
    fun handleIntentWithCallback(
        activity: Activity,
        intent: Intent?,
        callback: ShareCallback? = null
    ): Boolean {
        return runCatching {
            ShareManager.runtimeHandler.handleResult(activity, intent, callback)
        }
            .onFailure { throwable ->
                Logger.warnWithThrowable(TAG, "handleDouyinIntent failed", throwable)
                // The callback gets -1 with the exception message, or the class's simple name when
                // the message is null; the method then returns false.
                callback?.onFail(-1, throwable.message ?: throwable.javaClass.simpleName)
            }
            .getOrDefault(false)
    }

    /**
     * 平台回调失败统一上报。
     *
     * 通过 [PlatformShareCallback] 分发错误码和错误描述。
     *
     * @param callback 分享结果回调
     * @param message 错误描述
     */
    @JvmStatic
    fun reportFailure(callback: PlatformShareCallback?, message: String?) {
        // Each call wraps the callback in a fresh guard, so repeated reports on the same callback
        // are not deduplicated.
        callback?.also { currentCallback ->
            CallbackGuard(currentCallback).onResult(-1, ShareMessages.messageFor(-1, message))
        }
    }

    /**
     * 初始化管理器（确保分享运行时可用）。
     *
     * 底层运行时安装失败时不抛出异常，返回 false。
     *
     * @return true 表示初始化成功；false 表示使用了 noop 运行时
     */
    @JvmStatic
    fun initialize(): Boolean {
        // Returns false both when only NoopRuntime is present and when the check throws.
        return runCatching {
            ShareManager.hasRuntime()
        }
            .onFailure { Logger.warnWithThrowable(TAG, "initialize share runtime failed", it) }
            .getOrDefault(false)
    }

    /**
     * 触发图片保存/导出能力。
     *
     * @param activity 当前 [Activity]
     * @param request 图片保存请求
     * @param callback 保存结果统一回调
     * @return true 表示保存事件已开始处理；运行时不支持图片保存时为 false
     */
    @JvmStatic
    fun saveImage(
        activity: Activity,
        request: SaveImageRequest,
        callback: ShareCallback?
    ): Boolean {
        // A runtime that does not implement ImageSaver returns false without invoking the
        // callback.
        val imageSaver = ShareManager.runtimeHandler as? ImageSaver ?: return false
        return runCatching {
            imageSaver.saveImage(activity, request, callback)
        }.onFailure { throwable ->
            Logger.warnWithThrowable(TAG, "saveImage failed", throwable)
            // After a thrown exception the callback gets -1, yet the method still returns true.
            callback?.onFail(-1, throwable.message ?: throwable.javaClass.simpleName)
        }.getOrElse { true }
    }

    /**
     * 触发扩展平台分享事件（非 open graph 路径）。
     *
     * 业务回调通过 [PlatformShareCallback] 分发，调用侧不感知底层回调实现差异。
     *
     * @param activity 当前 [Activity]
     * @param request 平台分享请求
     * @param callback 分享结果回调；可为 null（不接收结果）
     * @return 当前返回值恒为 true：
     *         - 事件已交给运行时处理，业务应通过 [callback] 感知后续结果；
     *         - 运行时未处理 / 执行异常场景：失败结果以 code = -1 通过 callback 分发，
     *           返回值不表达失败。
     */
    @JvmStatic
    fun sharePlatform(
        activity: Activity,
        request: PlatformShareRequest,
        callback: PlatformShareCallback?,
    ): Boolean {
        // The runtime and the fallback reports below share one guard, so only the first result to
        // arrive is delivered.
        val safeCallback = callback?.let { CallbackGuard(it) }
        runCatching {
            val activeRuntime = ShareManager.runtimeHandler
            activeRuntime.shareContent(activity, request, safeCallback)
        }.onSuccess { handled ->
            if (!handled) {
                // A runtime that returns false causes one -1 result, unless it already reported
                // through the guard.
                safeCallback?.onResult(-1, ShareMessages.messageFor(-1, "share runtime is unavailable"))
            }
        }.onFailure { throwable ->
            Logger.warnWithThrowable(TAG, "sharePlatform failed", throwable)
            safeCallback?.onResult(-1, ShareMessages.messageFor(-1, throwable.message))
        }
        // Always true; every outcome, including failure, reaches the caller only through the
        // callback.
        return true
    }

    /**
     * 给底层运行时传入的回调包裹层。
     *
     * 仅透传第一次结果，避免底层出现重复回调。
     */
    private class CallbackGuard(
        private val delegate: PlatformShareCallback,
    ) : PlatformShareCallback {
        /**
         * compareAndSet makes the first-call check atomic across threads.
         */
        private val fired = AtomicBoolean(false)

        override fun onResult(code: Int, message: String?) {
            if (!fired.compareAndSet(false, true)) {
                Logger.warn(TAG, "duplicate sharePlatform result ignored: code=$code")
                return
            }
            // 未识别的结果码统一归为 -1
            val safeCode = when (code) {
                // Codes 0, -2, -3 and -4 pass through unchanged; any other code, such as 7, is
                // delivered as -1.
                0 -> 0
                -2 -> -2
                -3 -> -3
                -4 -> -4
                else -> -1
            }
            val safeMessage = ShareMessages.messageFor(safeCode, message)
            // A throwing delegate is logged and not rethrown, so the runtime never sees the
            // exception.
            runCatching {
                delegate.onResult(safeCode, safeMessage)
            }.onFailure { throwable ->
                Logger.warnWithThrowable(TAG, "sharePlatform result callback threw: code=$safeCode", throwable)
            }
        }
    }

    private const val TAG = "ShareExtendManager"
}
