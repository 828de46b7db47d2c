/*
 * Bridges the app's share flow and the Douyin OpenSDK in both directions. share checks a
 * PublishOptions, turns its media path into a readable content Uri, lets Douyin packages read it,
 * opens a pending share in ShareRegistry and sends a Share.Request whose mState holds the share
 * id. handleIntent takes Douyin's return Intent, and handleResponse finds the pending callback
 * again by that mState to report success, cancel or a coded failure. Both public methods set up
 * the SDK through DouyinOpenSdkInitializer before they create an API instance.
 */
package com.selteto.share.provider.douyin.official

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.account.ShareCallback
import app.share.ShareRegistry
import com.bytedance.sdk.open.aweme.base.ImageAlbumObject
import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.ShareParam
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import log.Logger
import share.PublishOptions
import share.PublishOptions.ScheduleType
import java.io.File

/**
 * 抖音开放平台官方 SDK 分发客户端。
 *
 * 负责把统一 [PublishOptions] 转换为 OpenSDK 分享请求，并可处理抖音回跳。
 */
object DouyinOfficialShareClient {

    /**
     * 处理抖音开放平台回跳 Intent。
     *
     * @param activity 当前接收回跳的 Activity。
     * @param intent 回跳 Intent。
     * @param callback 分发结果回调。
     * @return 非抖音回跳时为 false；否则为 SDK 的处理结果，处理异常时为 true。
     */
    fun handleIntent(activity: Activity, intent: Intent?, callback: ShareCallback?): Boolean {
        // An Intent without either Douyin extras key makes the method return false, before any
        // registry lookup or SDK setup.
        if (!hasDouyinParams(intent)) {
            return false
        }
        // The callback is fetched before setup so that a missing client key, an error Intent or a
        // thrown exception can still be reported; replies do their own lookup in handleResponse.
        val registeredCallback = ShareRegistry.acquireCallback("douyin", callback = callback)

        // A failed setup still counts as handled: the callback gets -2101 and the method returns
        // true.
        if (!DouyinOpenSdkInitializer.initialize(activity)) {
            registeredCallback?.onFail(
                -2101,
                "抖音 clientKey 为空，请在 app_config.json 配置 douyin_client_key。"
            )
            return true
        }
        val api = DouYinOpenApiFactory.create(activity)
        // The SDK's own Boolean is returned; if it throws, the failure is logged and reported as
        // -2106, and getOrDefault makes the result true.
        return runCatching {
            api.handleIntent(
                intent,
                object : IApiEventHandler {
                    override fun onReq(req: BaseReq?) {
                        Logger.debugWithTag(
                            TAG,
                            "handleIntent onReq: type=${req?.type}"
                        )
                    }

                    override fun onResp(resp: BaseResp?) {
                        // Passes the caller's callback, not registeredCallback, so handleResponse
                        // can repeat the lookup with the response's mState.
                        handleResponse(resp, callback)
                    }

                    override fun onErrorIntent(intent: Intent?) {
                        Logger.warn(TAG, "handleIntent onErrorIntent: intent=$intent")
                        registeredCallback?.onFail(-2106, "Invalid Douyin callback intent")
                    }
                }
            )
        }.onFailure { throwable ->
            Logger.warnWithThrowable(TAG, "handleIntent failed", throwable)
            registeredCallback?.onFail(
                -2106,
                throwable.message ?: throwable.javaClass.simpleName
            )
        }.getOrDefault(true)
    }

    /**
     * 将统一分发参数转换为抖音 OpenSDK 分享请求。
     */
    fun share(activity: Activity, request: PublishOptions, callback: ShareCallback?): Boolean {
        // count picks the media kind: 1 builds an image object and 2 a video object. Every path of
        // share returns true, so outcomes reach the caller only through the callback.
        if (request.count != 1 && request.count != 2) {
            callback?.onFail(
                -2107,
                "Unsupported Douyin share mediaType: ${request.count}"
            )
            return true
        }
        if (!DouyinOpenSdkInitializer.initialize(activity)) {
            callback?.onFail(
                -2101,
                "抖音 clientKey 为空，请在 app_config.json 配置 douyin_client_key。"
            )
            return true
        }

        // title holds the media path; a blank, missing, unreadable or unsupported-scheme path
        // gives null and fails with -2102.
        val mediaUri = resolveMediaUri(activity, request.title)
        if (mediaUri == null) {
            callback?.onFail(
                -2102,
                "Douyin share media path is invalid or unreadable: ${request.title}"
            )
            return true
        }

        val openApi = DouYinOpenApiFactory.create(activity)
        // Not installed gives -3; installed without OpenSDK share support gives -2104.
        if (!openApi.isAppInstalled) {
            callback?.onFail(-3, "Douyin client is not installed")
            return true
        }
        if (!openApi.isAppSupportShare) {
            callback?.onFail(-2104, "Installed Douyin client does not support OpenSDK share")
            return true
        }

        // Failures above go straight to callback; from here on every failure goes through
        // pendingShare instead.
        val pendingShare = ShareRegistry.open(activity, "douyin", callback)
        // handleResponse reads this back to pick the permission named in the 20003 hint.
        pendingShare.putExtra("target", request.scheduleType)
        // The grants happen before the request is checked, so a checkArgs failure below still
        // leaves the revoke registered on the pending share.
        grantReadPermissions(activity, mediaUri, pendingShare)
        // 去除空白后的 link 非空时拼成 "link:pendingShare.id"，否则直接使用 pendingShare.id
        val shareId = request.link?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it:${pendingShare.id}" }
            ?: pendingShare.id
        // shareId is also sent as mState, and handleResponse looks callbacks up by the reply's
        // mState, so this alias ties the reply to this share; link " abc " with id "p1" gives
        // "abc:p1".
        pendingShare.addAlias(shareId)
        val douyinRequest = buildShareRequest(
            options = request,
            mediaUri = mediaUri.toString(),
            shareId = shareId
        )
        if (!douyinRequest.checkArgs()) {
            pendingShare.onFail(
                -2102,
                "Douyin share request checkArgs failed"
            )
            return true
        }

        runCatching {
            if (openApi.share(douyinRequest)) {
                // Only a true result from openApi.share marks the share armed; false or a thrown
                // exception fails it with -2105.
                pendingShare.markArmed()
                Logger.debugWithTag(
                    TAG,
                    "share: launched type=${request.count}, target=${request.scheduleType}, shareId=${request.link ?: ""}"
                )
            } else {
                pendingShare.onFail(-2105, "Douyin OpenSDK share returned false")
            }
        }.onFailure { throwable ->
            Logger.warnWithThrowable(TAG, "share failed", throwable)
            pendingShare.onFail(
                -2105,
                throwable.message ?: throwable.javaClass.simpleName
            )
        }
        return true
    }

    private fun buildShareRequest(
        options: PublishOptions,
        mediaUri: String,
        shareId: String
    ): Share.Request {
        return Share.Request().apply {
            mClientKey = DouyinOpenSdkInitializer.getClientKey()
            callerLocalEntry = null
            mState = shareId
            mMediaContent = MediaContent().apply {
                // share rejects any count other than 1 or 2 before calling this, so the throwing
                // branch is not reached from there.
                mMediaObject = when (options.count) {
                    1 -> buildImageObject(options, mediaUri)
                    2 -> VideoObject().apply {
                        mVideoPaths = arrayListOf(mediaUri)
                    }
                    else -> {
                        throw IllegalStateException("Unsupported Douyin share mediaType: ${options.count}")
                    }
                }
            }
            // Null or empty tags leave mHashTagList null; otherwise the tags are copied into a new
            // ArrayList.
            mHashTagList = options.tags?.takeIf { it.isNotEmpty() }?.let { tags ->
                ArrayList<String>(tags)
            }
            // extras 只被读取，不写入分享内容
            options.extras
            mExtraContent = null
            shareParam = buildShareParam(options)
            // DAILY always sets newShare and shareScene 1. Otherwise, since mExtraContent was just
            // set to null, newShare is set only when rangeStart or rangeEnd produced a ShareParam.
            if (options.scheduleType == ScheduleType.DAILY) {
                newShare = true
                shareScene = 1
            } else if (shareParam != null || mExtraContent != null) {
                newShare = true
            }
        }
    }

    private fun buildImageObject(options: PublishOptions, mediaUri: String): ImageObject {
        val paths = arrayListOf(mediaUri)
        // DAILY sends one ImageObject; any other schedule type puts the same one-path list in an
        // ImageAlbumObject with setImageAlbum(false).
        return if (options.scheduleType == ScheduleType.DAILY) {
            ImageObject().apply {
                mImagePaths = paths
            }
        } else {
            ImageAlbumObject().apply {
                mImagePaths = paths
                setImageAlbum(false)
            }
        }
    }

    private fun buildShareParam(options: PublishOptions): ShareParam? {
        // With neither range value set no ShareParam is sent; rangeStart set and rangeEnd null
        // fills shareDailyBGBaseColor alone.
        if (options.rangeStart == null && options.rangeEnd == null) {
            return null
        }
        return ShareParam().apply {
            options.rangeStart?.let { shareDailyBGBaseColor = it }
            options.rangeEnd?.let { shareDailyBGComplementaryColor = it }
        }
    }

    private fun hasDouyinParams(intent: Intent?): Boolean {
        val extras = intent?.extras ?: return false
        return extras.containsKey("_bytedance_params_type") ||
            extras.containsKey("_aweme_open_sdk_params_type")
    }

    private fun handleResponse(response: BaseResp?, callback: ShareCallback?) {
        // Without a response there is no mState, so the lookup uses only the platform key and
        // callback.
        if (response == null) {
            ShareRegistry.acquireCallback("douyin", callback = callback)?.onFail(
                -2106,
                "Douyin callback response is null"
            )
            return
        }
        val shareResponse = response as? Share.Response
        val registeredCallback = ShareRegistry.acquireCallback("douyin", shareResponse?.mState, callback)
        Logger.debugWithTag(
            TAG,
            "handleIntent onResp: type=${response.type}, errorCode=${response.errorCode}, " +
                "subErrorCode=${shareResponse?.subErrorCode}, msg=${response.errorMsg.orEmpty()}"
        )
        when {
            response.isSuccess -> registeredCallback?.onSuccess()
            response.isCancel -> registeredCallback?.onCancel()
            else -> {
                // A non-zero subErrorCode wins, otherwise errorCode is used; buildErrorMessage
                // still gets the raw subErrorCode, so errorCode 20003 with subErrorCode 0 fails
                // with 20003 but adds no hint.
                val subErrorCode = shareResponse?.subErrorCode?.takeIf { it != 0 } ?: response.errorCode
                // The stored target can be read only when the looked-up callback is a
                // PendingShare; otherwise DAILY is assumed.
                val target = (registeredCallback as? ShareRegistry.PendingShare)
                    ?.getExtra("target") as ScheduleType? ?: ScheduleType.DAILY
                registeredCallback?.onFail(
                    subErrorCode,
                    buildErrorMessage(response.errorMsg.orEmpty(), shareResponse?.subErrorCode, target)
                )
            }
        }
    }

    /**
     * 按 subErrorCode 为错误信息补充可操作的提示。
     */
    private fun buildErrorMessage(
        raw: String,
        subErrorCode: Int?,
        target: ScheduleType?
    ): String {
        val baseMessage = raw.ifEmpty { "" }
        // Only 20003 and 20010 append a hint after the raw message; any other code returns the
        // message unchanged.
        return when (subErrorCode) {
            20003 -> buildString {
                append(baseMessage)
                append("；抖音开放平台权限不足，请确认应用已申请 ")
                // The stored target picks the permission: DAILY names aweme.forward, any other
                // value aweme.share.
                append(if (target == ScheduleType.DAILY) "aweme.forward" else "aweme.share")
                append(" 能力，并绑定当前包名与签名。")
            }

            20010 -> buildString {
                append(baseMessage)
                append("；抖音未能识别本地媒体资源，请确认媒体文件可读且 FileProvider 已正确合并。")
            }

            else -> baseMessage
        }
    }

    /**
     * 无 scheme 的本地路径与 file:// 转为 FileProvider Uri；content:// 校验可读性；其余 scheme 返回 null。
     */
    private fun resolveMediaUri(context: Context, path: String): Uri? {
        val trimmed = path.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        val uri = Uri.parse(trimmed)
        return when (uri.scheme?.lowercase()) {
            // A path without a scheme must name an existing regular file; directories and missing
            // files give null.
            null, "" -> File(trimmed).takeIf { it.isFile }?.toProviderUri(context)
            ContentResolver.SCHEME_CONTENT -> uri.takeIf { isReadableUri(context, it) }
            ContentResolver.SCHEME_FILE -> uri.path
                ?.let(::File)
                ?.takeIf(File::isFile)
                ?.toProviderUri(context)
            else -> null
        }
    }

    /**
     * The authority is the package name plus a fixed suffix and must match the declared provider;
     * getUriForFile throws for files outside its configured paths, which is logged and turned into
     * null.
     */
    private fun File.toProviderUri(context: Context): Uri? = runCatching {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.selteto.share.fileprovider",
            this
        )
    }.onFailure { throwable ->
        Logger.warnWithThrowable(TAG, "fileToProviderUri failed: $absolutePath", throwable)
    }.getOrNull()

    private fun isReadableUri(context: Context, uri: Uri): Boolean = runCatching {
        // Opening and at once closing a stream is the readability test; a null stream or any
        // exception counts as unreadable.
        context.contentResolver.openInputStream(uri)?.use { true } ?: false
    }.getOrDefault(false)

    /**
     * 为候选外部包授予媒体 Uri 读权限，并把该 Uri 交给 pendingShare 登记。
     */
    @Suppress("DEPRECATION")
    private fun grantReadPermissions(context: Context, uri: Uri, pendingShare: ShareRegistry.PendingShare) {
        // Each package is granted on its own, so a failure for one is logged without stopping the
        // rest, and the revoke below is registered even if every grant failed.
        GRANT_PACKAGES.forEach { packageName ->
            runCatching {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.onFailure { throwable ->
                Logger.warnWithThrowable(TAG, "grantReadPermission failed: package=$packageName, uri=$uri", throwable)
            }
        }
        pendingShare.revokeUriOnFinish(context, uri)
    }

    private const val TAG = "DouyinOfficialShareClient"

    /**
     * 需要授予媒体读权限的外部包名。
     */
    private val GRANT_PACKAGES = arrayOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live")
}
