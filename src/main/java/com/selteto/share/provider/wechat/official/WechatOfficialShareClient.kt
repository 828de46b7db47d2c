/*
 * Shares a webpage link, a local image or plain text to a WeChat chat or timeline through the
 * OpenSDK, and later routes the SDK's response back to the waiting callback. A public share call
 * copies the request with its scene and enters launchWeChat, which resolves an app id, registers
 * the API, checks that the client is installed and opens a pending share in ShareRegistry.
 * ShareExecutor then builds the message in a background block: it picks the media object, reads
 * and shrinks image bytes to size limits and makes a JPEG thumbnail of at most 32 KB. sendMessage
 * calls sendReq with a transaction string that is also registered on the pending share, and
 * handleResponse later passes the returned transaction to ShareRegistry.acquireCallback. Every
 * step is logged through ShareTrace with one trace id and elapsed times.
 */
package com.selteto.share.provider.wechat.official

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.webkit.MimeTypeMap
import app.account.AppConfig
import app.account.ShareCallback
import app.share.ShareExecutor
import app.share.ShareRegistry
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import log.Logger
import share.ShareMediaRequest
import share.ShareMediaRequest.ShareMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

object WechatOfficialShareClient {

    private const val TAG = "WechatOfficialShareClient"
    private const val TRACE_TAG = "WX_SHARE_TRACE"

    /**
     * Byte cap for thumbData; compressThumbnail returns the first JPEG at or below it.
     */
    private const val MAX_THUMB_BYTES = 32 * 1024
    /**
     * Target size for the image payload: prepareImageBytes passes smaller data through untouched,
     * and compressBitmap stops at the first JPEG that fits.
     */
    private const val MAX_MESSAGE_BYTES = 512 * 1024
    /**
     * Looser cap used only when compression yields nothing: the original bytes are then still sent
     * if they are at most 1 MB.
     */
    private const val MAX_IMAGE_BYTES = 1024 * 1024
    /**
     * readImageData rejects raw input above 25 MB before any decoding.
     */
    private const val MAX_SOURCE_IMAGE_BYTES = 25 * 1024 * 1024
    /**
     * computeSampleSize keeps doubling until both sides, divided by the sample size, are at most
     * this value.
     */
    private const val MAX_IMAGE_DIMENSION = 2048
    private const val JPEG_QUALITY = 90
    /**
     * Each compressBitmap round that finds no fitting quality scales both sides to 75% before
     * trying again.
     */
    private const val SCALE_FACTOR = 0.75f
    /**
     * Lowest quality compressThumbnail tries; its loop runs 85, 75, 65, 55, 45, 35.
     */
    private const val MIN_THUMB_QUALITY = 35

    /**
     * Side length computeThumbSampleSize aims for when decoding the thumbnail.
     */
    private val THUMB_DIMENSION_LIMIT = 150

    /**
     * Returns false for null or non send-message responses so the caller can route them elsewhere,
     * and true for every send response, even when no callback is found, in which case each
     * callback call is skipped. Auth-denied and unsupported are turned into fixed codes; any other
     * non-OK code is passed through as the SDK's own errCode.
     */
    fun handleResponse(resp: BaseResp?, fallback: ShareCallback? = null): Boolean {
        if (resp == null || resp.type != ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            return false
        }
        val pending = ShareRegistry.acquireCallback("wechat", resp.transaction, fallback)
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> pending?.onSuccess()
            BaseResp.ErrCode.ERR_USER_CANCEL -> pending?.onCancel()
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                pending?.onFail(-2508, resp.errStr ?: "WeChat share auth denied")
            }

            BaseResp.ErrCode.ERR_UNSUPPORT -> {
                pending?.onFail(-2505, resp.errStr ?: "WeChat share unsupported")
            }

            else -> pending?.onFail(resp.errCode, resp.errStr ?: "WeChat share failed")
        }
        Logger.debugWithTag(
            TAG,
            "handleResponse: errCode=" + resp.errCode + ", transaction=" + (resp.transaction ?: ""),
        )
        return true
    }

    /**
     * Always returns true; every rejection is reported through the callback or the pending share
     * rather than the return value.
     */
    private fun launchWeChat(activity: Activity, request: ShareMediaRequest, callback: ShareCallback?): Boolean {
        val trace = ShareTrace.create()
        trace.logStep(
            "launch.enter",
            "scene=" + request.mode + ", contentType=" + describeContentType(request) + ", imagePath=" + (request.pageId
                ?: ""),
        )

        // The app id comes from the request's contentId first, then AppConfig, then manifest
        // meta-data, per resolveAppId.
        val appId = traceStep(trace, "resolveAppId", { resolved: String? ->
            "present=" + !resolved.isNullOrEmpty() + ", length=" + (resolved?.length ?: 0)
        }) {
            resolveAppId(activity, request)
        }
        if (appId.isNullOrEmpty()) {
            trace.logStep("launch.rejected", "reason=missingAppId")
            callback?.onFail(-2506, "微信 appId 为空，请在 app_config.json 配置 wx_app_id")
            return true
        }

        val api = traceStep(trace, "createWXAPI", { _: IWXAPI -> "" }) {
            WXAPIFactory.createWXAPI(activity, appId, true)
        }

        traceStep(trace, "registerApp", { registered: Boolean -> "registered=" + registered }) {
            api.registerApp(appId)
        }

        // The install check runs before ShareRegistry.open, so a rejected launch leaves no pending
        // share behind.
        val installed = traceStep(trace, "isWXAppInstalled", { result: Boolean -> "installed=" + result }) {
            api.isWXAppInstalled()
        }
        if (!installed) {
            trace.logStep("launch.rejected", "reason=wechatNotInstalled")
            callback?.onFail(-3, "WeChat client is not installed")
            return true
        }

        // The caller's callback is held by the pending share from here on; later failures go
        // through pending.onFail instead of callback.
        val pending = ShareRegistry.open(
            activity = activity,
            channel = "wechat",
            callback = callback,
            requestAlias = request.quote,
        )
        // With quote "abc" and pending id "7" the transaction is "abc:7"; without a quote it is
        // just "7". It is added as an alias of the pending share and is also the value sendMessage
        // puts on the request.
        val transaction = if (request.quote == null) pending.id else request.quote + ":" + pending.id
        pending.addAlias(transaction)

        // Reading files and decoding bitmaps happen in the background block; its result or
        // exception is handed to sendMessage or reportPrepareFailure.
        ShareExecutor.execute(
            background = { buildMessageTask(trace, activity, request, pending) },
            onSuccess = { message ->
                sendMessage(
                    pending = pending,
                    transaction = transaction,
                    request = request,
                    trace = trace,
                    api = api,
                    message = message,
                )
            },
            onFailure = { error ->
                reportPrepareFailure(trace, pending, error)
            },
        )
        return true
    }

    private fun buildMessageTask(
        trace: ShareTrace,
        activity: Activity,
        request: ShareMediaRequest,
        pending: ShareRegistry.PendingShare,
    ): WXMediaMessage? {
        // The pending share is passed as the callback so rejections inside buildMessage fail this
        // share, and the application context is used for all file and content resolver work.
        return traceStep(trace, "buildMessage", { message: WXMediaMessage? ->
            "created=" + (message != null) + ", thumbBytes=" + (message?.thumbData?.size ?: 0)
        }) {
            val context = activity.applicationContext
            buildMessage(context, request, pending, trace)
        }
    }

    private fun sendMessage(
        pending: ShareRegistry.PendingShare,
        transaction: String,
        request: ShareMediaRequest,
        trace: ShareTrace,
        api: IWXAPI,
        message: WXMediaMessage?,
    ) {
        // A null message means buildMessage already reported the failure; a finished pending share
        // has already been resolved, so nothing is sent.
        if (message == null || pending.isFinished) {
            return
        }

        val req = SendMessageToWX.Req()
        req.transaction = transaction
        req.message = message
        req.scene = toWeChatScene(request.mode)

        try {
            val launched = traceStep(trace, "sendReq", { result: Boolean -> "result=" + result }) {
                api.sendReq(req)
            }
            // The share is marked armed only when sendReq returns true; false and thrown errors
            // both fail it with the same code.
            if (launched) {
                pending.markArmed()
                trace.logStep("launch.completed", "scene=" + request.mode + ", transaction=" + transaction)
                Logger.debugWithTag(TAG, "share: launched scene=" + request.mode + ", transaction=" + transaction)
            } else {
                trace.logStep("launch.rejected", "reason=sendReqReturnedFalse")
                pending.onFail(-2502, "WeChat OpenSDK sendReq returned false")
            }
        } catch (throwable: Throwable) {
            trace.logError("launch.failed", throwable)
            Logger.warnWithThrowable(TAG, "share failed", throwable)
            pending.onFail(-2502, throwable.message ?: throwable.javaClass.simpleName)
        }
    }

    /**
     * Reached when the background build throws; the exception message, or its class name when
     * there is none, becomes the failure text.
     */
    private fun reportPrepareFailure(trace: ShareTrace, pending: ShareRegistry.PendingShare, error: Throwable) {
        trace.logError("message.prepare.failed", error)
        pending.onFail(-2501, error.message ?: error.javaClass.simpleName)
    }

    private fun buildMessage(
        context: Context,
        request: ShareMediaRequest,
        callback: ShareCallback?,
        trace: ShareTrace,
    ): WXMediaMessage? {
        val mediaObject: WXMediaMessage.IMediaObject

        // Content is chosen in a fixed order: ref as a webpage, then pageId as a local image, then
        // userId, which is rejected, then description as text; the first non-empty field wins and
        // later ones are ignored.
        if (!request.ref.isNullOrEmpty()) {
            mediaObject = WXWebpageObject().apply { webpageUrl = request.ref }
        } else if (!request.pageId.isNullOrEmpty()) {
            val imageData = readImageData(context, request.pageId, trace)
            if (imageData == null) {
                trace.logStep("message.rejected", "reason=invalidImageData")
                callback?.onFail(
                    -2501,
                    "WeChat image path is invalid or unreadable: " + (request.pageId ?: ""),
                )
                return null
            }
            mediaObject = WXImageObject().apply {
                this.imageData = imageData
            }
        } else if (!request.userId.isNullOrEmpty()) {
            callback?.onFail(
                -2504,
                "WeChat official SDK image share only supports local imagePath",
            )
            return null
        } else if (!request.description.isNullOrEmpty()) {
            mediaObject = WXTextObject().apply { text = request.description }
        } else {
            callback?.onFail(
                -2501,
                "WeChat share requires text, webpageUrl, imagePath, or imageUrl",
            )
            return null
        }

        // Title falls back from caption to description and the message description from title to
        // description. A thumbnail is attempted for every content type; the cast yields null when
        // the callback is not a PendingShare, so copied cache files then get no cleanup hook.
        return WXMediaMessage(mediaObject).apply {
            title = request.caption ?: request.description
            description = request.title ?: request.description
            thumbData = buildThumbData(context, request, trace, callback as? ShareRegistry.PendingShare)
        }
    }

    private fun readImageData(context: Context, imagePath: String?, trace: ShareTrace): ByteArray? {
        val path = imagePath?.trim() ?: ""
        if (path.isEmpty()) {
            trace.logStep("image.rejected", "reason=emptyPath")
            return null
        }

        return try {
            val uri = Uri.parse(path)
            when (uri.scheme?.lowercase()) {
                ContentResolver.SCHEME_FILE -> {
                    val file = uri.path?.let { File(it) }
                    traceStep(trace, "image.readFileUri", { bytes: ByteArray? ->
                        "exists=" + (file?.isFile ?: false) + ", fileBytes=" + (file?.length()
                            ?: 0L) + ", readBytes=" + (bytes?.size ?: 0) + ", path=" + (file?.absolutePath ?: "")
                    }) {
                        file?.takeIf(File::isFile)?.readBytes()
                    }
                }

                ContentResolver.SCHEME_CONTENT -> {
                    traceStep(trace, "image.readContentUri", { bytes: ByteArray? ->
                        "bytes=" + (bytes?.size ?: 0) + ", uri=" + uri
                    }) {
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            input.readBytes()
                        }
                    }
                }

                // A string with no scheme is treated as a plain filesystem path.
                null, "" -> {
                    val file = File(path)
                    traceStep(trace, "image.readFile", { bytes: ByteArray? ->
                        "exists=" + file.isFile + ", fileBytes=" + file.length() + ", readBytes=" + (bytes?.size
                            ?: 0) + ", path=" + file.absolutePath
                    }) {
                        if (file.isFile) file.readBytes() else null
                    }
                }

                else -> null
            }?.also { bytes ->
                val sourceWithinLimit = bytes.size <= MAX_SOURCE_IMAGE_BYTES
                // The also block always leaves the function with its own return, so the run branch
                // below is reached only when nothing could be read.
                trace.logStep("image.validated", "bytes=" + bytes.size + ", withinSourceLimit=" + sourceWithinLimit)
                if (!sourceWithinLimit) {
                    trace.logStep(
                        "image.rejected",
                        "reason=sourceDataTooLarge, bytes=" + bytes.size + ", limit=" + MAX_SOURCE_IMAGE_BYTES,
                    )
                    return null
                }
                // Size shrinking happens here, so a null from prepareImageBytes also makes the
                // whole read null.
                return prepareImageBytes(bytes, trace)
            } ?: run {
                trace.logStep("image.rejected", "reason=unreadablePath, scheme=" + (uri.scheme ?: ""))
                null
            }
        } catch (throwable: Throwable) {
            trace.logError("image.failed", throwable, "path=" + path)
            Logger.warnWithThrowable(TAG, "readImageData failed: path=" + path, throwable)
            null
        }
    }

    /**
     * 缩略图：按 inSampleSize 解码到约 150px，再压缩到 32KB 以内。
     */
    private fun buildThumbData(
        context: Context,
        request: ShareMediaRequest,
        trace: ShareTrace,
        pending: ShareRegistry.PendingShare?,
    ): ByteArray? {
        // The thumbnail source prefers link over pageId, so text and webpage shares get a
        // thumbnail only when link or pageId is set.
        val imagePath = request.link ?: request.pageId
        if (imagePath.isNullOrEmpty()) {
            trace.logStep("thumb.skipped", "reason=emptySource")
            return null
        }

        // decodeFile needs a filesystem path, so content URIs are first copied into the cache by
        // resolveLocalPath.
        val localPath = traceStep(trace, "thumb.resolveLocalPath", { resolved: String? ->
            "resolved=" + !resolved.isNullOrEmpty() + ", path=" + (resolved ?: "")
        }) {
            resolveLocalPath(context, imagePath, pending)
        }
        if (localPath == null) return null

        return try {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels;
            // non-positive values mean the file is not a decodable image.
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            traceStep(trace, "thumb.decodeBounds", { _: Bitmap? ->
                "width=" + bounds.outWidth + ", height=" + bounds.outHeight + ", mime=" + (bounds.outMimeType ?: "")
            }) {
                BitmapFactory.decodeFile(localPath, bounds)
            }

            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                trace.logStep("thumb.rejected", "reason=invalidBounds")
                return null
            }

            // For a 1200 x 900 source the sample size goes 1, 2, 4, 8; at 8 both 150 and 112 are
            // within 150, so the decoded bitmap is about 150 x 112.
            val sampledBitmap = BitmapFactory.Options().apply {
                inSampleSize = computeThumbSampleSize(bounds.outWidth, bounds.outHeight)
            }
            val bitmap = traceStep(trace, "thumb.decodeBitmap", { decoded: Bitmap? ->
                "created=" + (decoded != null) + ", width=" + (decoded?.width ?: 0) + ", height=" + (decoded?.height
                    ?: 0) + ", sampleSize=" + sampledBitmap.inSampleSize
            }) {
                BitmapFactory.decodeFile(localPath, sampledBitmap)
            }
            if (bitmap == null) return null
            // compressThumbnail recycles the bitmap on every path, so it must not be used after
            // this call.
            compressThumbnail(bitmap, trace)
        } catch (throwable: Throwable) {
            trace.logError("thumb.failed", throwable, "source=" + imagePath)
            Logger.warnWithThrowable(TAG, "buildThumbData failed: source=" + imagePath, throwable)
            // A failed thumbnail only leaves thumbData null; buildMessage still returns the
            // message.
            null
        }
    }

    /**
     * A non-null contentId is returned as it is, even when empty, without falling back;
     * launchWeChat then rejects it as a missing app id.
     */
    fun resolveAppId(context: Context, request: ShareMediaRequest? = null): String? {
        request?.contentId?.let { return it }
        return readAppConfigAppId() ?: readMetaDataAppId(context, "WX_APP_ID")
    }

    private fun readAppConfigAppId(): String? {
        return try {
            // Surrounding blanks are trimmed and an empty value becomes null so the meta-data
            // lookup is tried next; any exception also yields null.
            AppConfig.getInstance().wxAppId?.trim()?.takeIf { it.isNotEmpty() }
        } catch (throwable: Throwable) {
            Logger.warnWithThrowable(TAG, "readAppConfigAppId failed", throwable)
            null
        }
    }

    /**
     * Reads a string from the manifest's application meta-data; a missing package entry, missing
     * bundle or non-string value all end as null.
     */
    private fun readMetaDataAppId(context: Context, key: String): String? {
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            info.metaData?.getString(key)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (ignored: Throwable) {
            null
        }
    }

    /**
     * Rebuilds the request field by field with only the mode changed. At most one of pageId and
     * userId is carried over, pageId first, so when both are set userId is dropped.
     */
    private fun withScene(request: ShareMediaRequest, mode: ShareMode): ShareMediaRequest {
        val builder = ShareMediaRequest.ShareMediaRequestBuilder()
            .setContentId(request.contentId)
            .setMode(mode)
            .setCaption(request.caption)
            .setDescription(request.description)
            .setTitle(request.title)
            .setRef(request.ref)
            .setLink(request.link)
            .setQuote(request.quote)
        when {
            !request.pageId.isNullOrEmpty() -> builder.setPage(request.pageId)
            !request.userId.isNullOrEmpty() -> builder.setUser(request.userId)
        }
        return builder.build()
    }

    /**
     * The when covers both ShareMode values, so no default scene is needed.
     */
    private fun toWeChatScene(mode: ShareMode): Int {
        return when (mode) {
            ShareMode.SESSION -> SendMessageToWX.Req.WXSceneSession
            ShareMode.TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
        }
    }

    /**
     * Data at or below 512 KB is returned untouched without decoding; larger data is decoded,
     * downsampled and recompressed as JPEG.
     */
    private fun prepareImageBytes(data: ByteArray, trace: ShareTrace): ByteArray? {
        if (data.isEmpty()) {
            trace.logStep("image.rejected", "reason=emptyData")
            return null
        }
        if (data.size <= MAX_MESSAGE_BYTES) {
            trace.logStep("image.compress.skipped", "reason=withinSafeTarget, bytes=" + data.size + ", target=" + MAX_MESSAGE_BYTES)
            return data
        }

        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        traceStep(trace, "image.decodeBounds", { _: Bitmap? ->
            "width=" + bounds.outWidth + ", height=" + bounds.outHeight + ", mime=" + (bounds.outMimeType ?: "")
        }) {
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            trace.logStep("image.rejected", "reason=invalidBounds")
            return null
        }

        // A 5000 x 3000 source gives sample size 4 (1250 x 750), since 2 still leaves 2500 above
        // 2048. ARGB_8888 keeps any alpha for stripAlpha to flatten.
        val sampledBitmap = BitmapFactory.Options().apply {
            inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = traceStep(trace, "image.decodeBitmap", { decoded: Bitmap? ->
            "created=" + (decoded != null) + ", width=" + (decoded?.width ?: 0) + ", height=" + (decoded?.height
                ?: 0) + ", sampleSize=" + sampledBitmap.inSampleSize
        }) {
            BitmapFactory.decodeByteArray(data, 0, data.size, sampledBitmap)
        }
        // A null decode and a failed compression both fall through to the fallback branch below.
        val prepared = bitmap?.let { compressBitmap(it, trace) }
        return if (prepared != null) {
            trace.logStep("image.prepared", "sourceBytes=" + data.size + ", outputBytes=" + prepared.size + ", withinLimit=" + (prepared.size <= MAX_IMAGE_BYTES))
            prepared
        } else {
            val sourceWithinLimit = data.size <= MAX_IMAGE_BYTES
            trace.logStep("image.compress.fallback", "sourceBytes=" + data.size + ", withinLimit=" + sourceWithinLimit)
            // Here the source is already above 512 KB, so it is kept only when it is at most 1 MB.
            if (sourceWithinLimit) data else null
        }
    }

    /**
     * Uses the same scheme rules as readImageData but yields a readable file path; content URIs
     * are copied to a cache file first.
     */
    private fun resolveLocalPath(context: Context, source: String?, pending: ShareRegistry.PendingShare?): String? {
        val value = source?.trim() ?: ""
        if (value.isEmpty()) return null

        val uri = Uri.parse(value)
        return when (uri.scheme?.lowercase()) {
            ContentResolver.SCHEME_CONTENT -> copyUriToCache(context, uri, pending)
            ContentResolver.SCHEME_FILE -> {
                val path = uri.path ?: return null
                File(path).takeIf { it.isFile }?.absolutePath
            }

            null, "" -> {
                File(value).takeIf { it.isFile }?.absolutePath
            }

            else -> null
        }
    }

    /**
     * Writes the content stream into a cache subfolder under a name built from wall-clock millis
     * and nanoTime so repeated shares do not overwrite each other. A null stream or an empty copy
     * gives null; a usable copy is handed to the pending share for deletion when it finishes.
     */
    private fun copyUriToCache(context: Context, uri: Uri, pending: ShareRegistry.PendingShare?): String? {
        return try {
            val directory = File(context.cacheDir, "sampleco-share")
            if (!directory.exists()) directory.mkdirs()
            val extension = resolveFileExtension(context, uri)
            val target = File(directory, "wechat-" + System.currentTimeMillis() + "-" + System.nanoTime() + "." + extension)
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            } ?: return null
            target.takeIf { it.isFile && it.length() > 0L }?.also { pending?.deleteCacheOnFinish(it) }?.absolutePath
        } catch (throwable: Throwable) {
            Logger.warnWithThrowable(TAG, "copyUriToCache failed: uri=" + uri, throwable)
            null
        }
    }

    /**
     * The extension comes from the resolver's MIME type, then from the URI text, and defaults to
     * "jpg" when both are empty.
     */
    private fun resolveFileExtension(context: Context, uri: Uri): String {
        val mimeType = context.contentResolver.getType(uri)
        val extensionFromMime = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?.trim()?.takeIf { it.isNotEmpty() }
        if (extensionFromMime != null) return extensionFromMime
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.trim()?.takeIf { it.isNotEmpty() } ?: "jpg"
    }

    /**
     * 去掉透明通道后按比例缩小并尝试多轮 JPEG 压缩，目标是把数据压到 512KB 以内。
     */
    private fun compressBitmap(source: Bitmap, trace: ShareTrace): ByteArray? {
        // JPEG has no alpha, so transparent pixels are first painted onto white. Then up to six
        // sizes are tried with qualities 90, 80, 70, 60, 50 each, at most 30 encodes; a 2048-wide
        // image goes 2048, 1536, 1152, 864, 648, 486.
        var bitmap = stripAlpha(source)
        try {
            for (attempt in 0..5) {
                for (quality in JPEG_QUALITY downTo 50 step 10) {
                    val output = ByteArrayOutputStream()
                    val result = traceStep(trace, "image.compress", { bytes: ByteArray ->
                        "attempt=" + attempt + ", width=" + bitmap.width + ", height=" + bitmap.height + ", quality=" + quality + ", bytes=" + bytes.size
                    }) {
                        output.use {
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                                // A failed encode gives an empty array, which the size check below
                                // treats as a miss for this quality.
                                return@use ByteArray(0)
                            }
                            output.toByteArray()
                        }
                    }
                    // The working bitmap, which may be the caller's own source, is recycled on
                    // every exit, so callers must not touch it after this call.
                    if (result.isNotEmpty() && result.size <= MAX_MESSAGE_BYTES) {
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        return result
                    }
                }

                // The last round stops here without scaling again, since no further attempt would
                // use the smaller bitmap.
                if (attempt == 5) {
                    break
                }

                val nextWidth = (bitmap.width * SCALE_FACTOR).toInt()
                    .coerceAtLeast(1)
                val nextHeight = (bitmap.height * SCALE_FACTOR).toInt()
                    .coerceAtLeast(1)
                val scaled = traceStep(trace, "image.resize", { resized: Bitmap ->
                    "attempt=" + attempt + ", width=" + resized.width + ", height=" + resized.height
                }) {
                    Bitmap.createScaledBitmap(bitmap, nextWidth, nextHeight, true)
                }
                // The previous size is recycled as soon as the scaled copy exists, so only one
                // working bitmap is held at a time.
                bitmap.recycle()
                bitmap = scaled
            }

            trace.logStep("image.rejected", "reason=compressedDataTooLarge, target=" + MAX_MESSAGE_BYTES)
        } catch (throwable: Throwable) {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            // The bitmap is freed before rethrowing; readImageData's catch turns the error into
            // null.
            throw throwable
        }
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        return null
    }

    /**
     * Tries qualities from 85 down to 35 in steps of 10 and returns the first result of at most 32
     * KB. The bitmap is recycled on success, on exhaustion and on error.
     */
    private fun compressThumbnail(bitmap: Bitmap, trace: ShareTrace): ByteArray? {
        try {
            for (quality in MIN_THUMB_QUALITY + 50 downTo MIN_THUMB_QUALITY step 10) {
                val output = ByteArrayOutputStream()
                val result = traceStep(trace, "thumb.compress", { bytes: ByteArray ->
                    "quality=" + quality + ", bytes=" + bytes.size
                }) {
                    output.use {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                        output.toByteArray()
                    }
                }
                if (result.size <= MAX_THUMB_BYTES) {
                    bitmap.recycle()
                    return result
                }
            }
            trace.logStep("thumb.rejected", "reason=compressedDataTooLarge")
        } catch (throwable: Throwable) {
            bitmap.recycle()
            throw throwable
        }
        bitmap.recycle()
        return null
    }

    /**
     * Draws the source over a white RGB_565 canvas so transparent areas turn white instead of an
     * undefined JPEG color. The source is recycled when a copy is made and returned unchanged when
     * it has no alpha.
     */
    private fun stripAlpha(source: Bitmap): Bitmap {
        if (!source.hasAlpha()) return source
        return Bitmap.createBitmap(source.width, source.height, Bitmap.Config.RGB_565).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                drawBitmap(source, 0f, 0f, null)
            }
            source.recycle()
        }
    }

    /**
     * Powers of two only; a 4096 x 1024 image gives 2, since 4096 / 2 = 2048 is no longer above
     * the limit.
     */
    private fun computeSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1
        while (width / sampleSize > MAX_IMAGE_DIMENSION || height / sampleSize > MAX_IMAGE_DIMENSION) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun computeThumbSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1
        while (width / sampleSize > THUMB_DIMENSION_LIMIT || height / sampleSize > THUMB_DIMENSION_LIMIT) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Follows the same field order as buildMessage, so the logged type matches the branch
     * buildMessage will take; it is used only for tracing.
     */
    private fun describeContentType(request: ShareMediaRequest): String {
        return when {
            !request.ref.isNullOrEmpty() -> "webpage"
            !request.pageId.isNullOrEmpty() -> "imagePath"
            !request.userId.isNullOrEmpty() -> "imageUrl"
            !request.description.isNullOrEmpty() -> "text"
            else -> "empty"
        }
    }

    /**
     * 执行一个步骤并记录 begin/end/failed 日志，失败时原样抛出。
     */
    private inline fun <T> traceStep(trace: ShareTrace, step: String, detail: (T) -> String, block: () -> T): T {
        // Logs begin and end with elapsed milliseconds; detail receives the block's result, and
        // trim removes the trailing space when detail returns "", as in "stepMs=3 " becoming
        // "stepMs=3".
        val stepStartedAt = SystemClock.elapsedRealtime()
        trace.logStep("$step.begin")
        try {
            val result = block()
            trace.logStep(
                "$step.end",
                ("stepMs=" + (SystemClock.elapsedRealtime() - stepStartedAt) + " " + detail(result)).trim(),
            )
            return result
        } catch (throwable: Throwable) {
            trace.logError("$step.failed", throwable, "stepMs=" + (SystemClock.elapsedRealtime() - stepStartedAt))
            // The exception is logged with its duration and rethrown unchanged, so the caller's
            // error handling still applies.
            throw throwable
        }
    }

    /**
     * Holds one trace id per launch; every line carries elapsed time since creation, thread name
     * and whether it runs on the main looper, which shows how steps move between the caller's
     * thread and the background build.
     */
    private data class ShareTrace(val traceId: String, val startedAtMs: Long) {
        fun logStep(step: String, detail: String = "") {
            val suffix = if (detail.isEmpty()) "" else " " + detail
            Logger.info(
                TAG,
                TRACE_TAG + " id=" + traceId + " step=" + step + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAtMs) + " thread=" + Thread.currentThread().name + " main=" + (Looper.myLooper() == Looper.getMainLooper()) + suffix,
            )
        }

        fun logError(step: String, throwable: Throwable, detail: String = "") {
            val suffix = if (detail.isEmpty()) "" else " " + detail
            Logger.warnWithThrowable(
                TAG,
                TRACE_TAG + " id=" + traceId + " step=" + step + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAtMs) + " thread=" + Thread.currentThread().name + " main=" + (Looper.myLooper() == Looper.getMainLooper()) + suffix,
                throwable,
            )
        }

        companion object {
            /**
             * Uses elapsedRealtime, a monotonic clock, for both the id and the start time, so
             * elapsed values stay correct if the wall clock changes.
             */
            fun create(): ShareTrace {
                val now = SystemClock.elapsedRealtime()
                return ShareTrace(
                    traceId = "wx-" + now + "-" + Thread.currentThread().id,
                    startedAtMs = now,
                )
            }
        }
    }

    /**
     * Entry point for chat sharing; the request is copied with SESSION mode and the result is
     * always true.
     */
    fun shareToSession(activity: Activity, request: ShareMediaRequest, callback: ShareCallback?): Boolean {
        return launchWeChat(activity, withScene(request, ShareMode.SESSION), callback)
    }

    /**
     * Entry point for timeline sharing; like shareToSession it reports every outcome through the
     * callback.
     */
    fun shareToTimeline(activity: Activity, request: ShareMediaRequest, callback: ShareCallback?): Boolean {
        return launchWeChat(activity, withScene(request, ShareMode.TIMELINE), callback)
    }
}
