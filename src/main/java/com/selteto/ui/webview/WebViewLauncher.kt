package com.selteto.ui.webview

import android.app.Activity
import android.net.Uri
import android.os.Looper
import log.Logger
import model.DeviceIdProvider
import org.json.JSONObject
import app.cps.PrefsStore
import app.util2.DeviceId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * WebView 公共打开入口
 *
 * 这里的功能本质上是"网页参数拼装 + 跳转入口"：
 * 1) 从 `extras` JSON 中读取 `url`。
 * 2) 需要时给前端统一注入：
 *    - `scene=game`
 *    - `info`：编码后的 `token=...&aid=...`
 * 3) 通过 CommonWebViewActivity 在新页面中打开最终 URL。
 */
internal object WebViewLauncher {
    /** 待执行的回调（token → callback） */
    private val pendingCallbacks = ConcurrentHashMap<String, (Activity) -> Unit>()

    /**
     * 比较两个 URL 的 host。
     * 两者都必须是 http/https 网页 URL。
     *
     * @param currentUrl 当前页面 URL
     * @param targetUrl  跳转目标 URL
     * @return 如果两者 host 匹配（忽略大小写）返回 true，否则返回 false
     */
    internal fun isSameHost(currentUrl: String?, targetUrl: String?): Boolean {
        // Null, blank, non-web or host-less URLs on either side give false, never a match.
        val currentHost = extractHost(currentUrl) ?: return false
        val targetHost = extractHost(targetUrl) ?: return false
        return currentHost.equals(targetHost, ignoreCase = true)
    }

    /**
     * 从 URL 字符串中提取 host 部分
     */
    private fun extractHost(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val uri = Uri.parse(url)
        // A relative URL has no scheme and is therefore excluded.
        val scheme = uri.scheme ?: return null
        // 只对网页 URL 进行比较，非网页 URL 不参与判断
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host ?: return null
        if (host.isEmpty()) return null
        return host
    }

    /**
     * 打开 WebView 活动
     *
     * @param activity 触发打开动作的宿主 Activity。
     * @param extras 网页参数 JSON，期望至少包含 `url`。
     */
    @JvmStatic
    fun open(activity: Activity?, extras: String?) {
        // A plain open injects no scene/info parameters and stores no callback.
        openInternal(activity, extras, wantCallback = false)
    }

    /**
     * 构建 WebView URL（先去除已有的 scene 和 info 参数，再重新添加）
     *
     * @param rawUrl 原始 URL
     * @return 添加了统一参数的完整 URL
     */
    fun buildUrl(rawUrl: String): String = buildWebUrl(stripSceneParams(rawUrl))


    /**
     * 带回调的 WebView 打开
     *
     * URL 会注入 scene/info 参数；[callback] 以 token 暂存在内存中，
     * 由 [invokeCallback] 按 token 取回执行。
     *
     * @param activity 触发打开动作的宿主 Activity。
     * @param extras 网页参数 JSON，期望至少包含 `url`。
     * @param callback 按 token 取回执行的回调
     */
    @JvmStatic
    fun openWithCallback(activity: Activity?, extras: String?, callback: ((Activity) -> Unit)?) {
        openInternal(activity, extras, wantCallback = true, callback = callback)
    }

    private fun openInternal(
        activity: Activity?,
        extras: String?,
        wantCallback: Boolean,
        callback: ((Activity) -> Unit)? = null,
        wantNotifyClose: Boolean = false
    ) {
        // Null extras parse as an empty object, so a missing url ends at the empty check below;
        // malformed JSON is logged and dropped.
        val target = try {
            val json = JSONObject(extras ?: "{}")
            json.optString("url", "").trim()
        } catch (e: Exception) {
            Logger.errorWithThrowable("CommonWebViewLauncher", "网页参数必须是包含 url 的 JSON 对象", e)
            return
        }
        if (target.isEmpty()) {
            Logger.error("CommonWebViewLauncher", "无法打开网页：url 不能为空")
            return
        }

        if (activity == null) {
            Logger.error("CommonWebViewLauncher", "无法打开网页：Activity 不能为空")
            return
        }

        // Off the main thread the launch is posted to the UI thread, and the activity state is
        // checked only when it runs.
        val foreground = Looper.myLooper() == Looper.getMainLooper()
        if (foreground) {
            launchWebViewActivity(activity, wantCallback, target, wantNotifyClose, callback)
        } else {
            activity.runOnUiThread {
                launchWebViewActivity(activity, wantCallback, target, wantNotifyClose, callback)
            }
        }
    }

    private fun launchWebViewActivity(
        activity: Activity,
        wantCallback: Boolean,
        target: String,
        wantNotifyClose: Boolean,
        callback: ((Activity) -> Unit)?
    ) {
        // The activity may finish between posting and running, so its state is checked here rather
        // than in openInternal.
        if (activity.isFinishing || activity.isDestroyed) {
            Logger.error("CommonWebViewLauncher", "无法打开网页：Activity 已不可用")
            return
        }

        try {
            // Only the callback path injects scene/info; a plain open passes the URL unchanged.
            val finalUrl = if (wantCallback) buildUrl(target) else target
            if (!wantCallback && !wantNotifyClose) {
                CommonWebViewActivity.launchWithOptions(activity, finalUrl)
            } else {
                // A fresh UUID per launch keeps concurrent callbacks apart; a null callback stores
                // nothing and passes a null token.
                val callbackToken = if (callback != null) {
                    val token = UUID.randomUUID().toString()
                    pendingCallbacks[token] = callback
                    token
                } else {
                    null
                }
                try {
                    if (wantNotifyClose) {
                        CommonWebViewActivity.launchBridgeTest(activity, callbackToken)
                    } else {
                        CommonWebViewActivity.launchUserCenterWithAction(activity, finalUrl, callbackToken)
                    }
                } catch (launchException: Exception) {
                    // If the launch throws, the token is dropped so the map keeps no callback that
                    // no page can reach.
                    if (callbackToken != null) {
                        pendingCallbacks.remove(callbackToken)
                    }
                    throw launchException
                }
            }
        } catch (e: Exception) {
            // Launch failures are logged here and never reach the caller.
            Logger.logUnhandled(e)
        }
    }

    /**
     * 移除指定 token 的回调。
     *
     * @param token 回调 token
     */
    internal fun removeCallback(token: String?) {
        if (token != null) {
            pendingCallbacks.remove(token)
        }
    }

    /**
     * 执行指定 token 的回调（回调保留在表中，不会被移除）。
     *
     * @param activity 用于执行回调的 Activity（回调内部通常需要 Activity 上下文）。
     * @param callbackToken 回调 token
     * @return 回调是否被执行
     */
    internal fun invokeCallback(activity: Activity, callbackToken: String?): Boolean {
        if (callbackToken == null) return false
        // A lookup does not remove the entry, so one token can fire repeatedly until
        // removeCallback.
        val callback = pendingCallbacks[callbackToken] ?: return false
        callback(activity)
        return true
    }

    /**
     * 基于包含token和aid参数构建打开的target
     *
     * @param rawUrl 原始网页地址。
     * @return 注入前端信息后的最终 URL。
     */
    private fun buildWebUrl(rawUrl: String): String {
        val token = resolveToken()
        val appId = resolveUserId()
        // Example: token abc and user 42 give the payload token=abc&aid=42 before encoding.
        val payload = "token=$token&aid=$appId"
        val encodedInfo = DeviceId.encode(payload)
        // appendQueryParameter adds to existing parameters, so a URL that already has scene or
        // info keeps both copies unless stripSceneParams ran first.
        return Uri.parse(rawUrl)
            .buildUpon()
            .appendQueryParameter("scene", "game")
            .appendQueryParameter("info", encodedInfo)
            .build()
            .toString()
    }

    /**
     * 拼接aid参数
     */
    private fun resolveUserId(): Int {
        val fromManager = DeviceIdProvider.userId()
        // Zero counts as no user and falls back to the stored value, which also defaults to zero.
        if (fromManager != 0) return fromManager
        return PrefsStore.getInt2("BambooUserId", 0)
    }


    /**
     * 拼接token参数
     */
    private fun resolveToken(): String {
        return PrefsStore.getString2("BambooToken","")
    }

    /**
     * 清理 URL 上已有的 scene/info 参数，避免重复拼接和键值冲突。
     *
     * @param rawUrl 原始网页地址。
     * @return 去除 scene/info 参数后的干净 URL；若不是层级 URL 则原样返回。
     */
    private fun stripSceneParams(rawUrl: String): String {
        val uri = Uri.parse(rawUrl)
        // Opaque URIs such as mailto: have no query to clean and are returned unchanged.
        if (!uri.isHierarchical) {
            return rawUrl
        }
        // The query is rebuilt key by key, so every parameter except scene and info keeps all of
        // its repeated values, grouped by key.
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.forEach { key: String ->
            if (key != "scene" && key != "info") {
                uri.getQueryParameters(key).forEach { value: String ->
                    builder.appendQueryParameter(key, value)
                }
            }
        }
        return builder.build().toString()
    }
}
