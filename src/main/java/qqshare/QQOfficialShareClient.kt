/*
 * Sends share requests to the QQ client, for QQ chats or Qzone, through the Tencent SDK. Each
 * public share entry rebuilds the item for its target platform and hands it to doShare. doShare
 * resolves the app id, creates a Tencent instance, checks that QQ is installed, opens a pending
 * share in ShareRegistry, builds the SDK bundle, registers an activity-result hook and then
 * launches the share. The pending share is the shared state: the bundle builders and the image
 * copier report failures and cache files to it, and the SDK listener reports outcomes through it.
 * Results arrive only if the host forwards onActivityResult to SdkManager.
 */
package qqshare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import app.account.AppConfig
import app.account.BackKeyListener
import app.account.SdkManager
import app.account.ShareCallback
import app.share.ShareRegistry
import com.tencent.connect.common.Constants
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import log.Logger
import share.ShareItem
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

internal object QQOfficialShareClient {

    fun shareToQQ(activity: Activity, request: ShareItem, callback: ShareCallback?): Boolean {
        return doShare(
            activity = activity,
            item = buildRequest(request, ShareItem.Platform.QQ),
            callback = callback
        )
    }

    fun shareToQzone(activity: Activity, request: ShareItem, callback: ShareCallback?): Boolean {
        return doShare(
            activity = activity,
            item = buildRequest(request, ShareItem.Platform.QZONE),
            callback = callback
        )
    }

    /**
     * Returns the first non-blank app id in this order: the request's title, app_config.json, then
     * the manifest's QQ_APP_ID meta-data. Each is normalized, so a value of tencent1234 yields
     * 1234. Only the manifest source logs a warning, and null means no source had one.
     */
    fun getAppId(context: Context, request: ShareItem?): String? {
        val fromRequest = normalizeAppId(request?.title)
        if (fromRequest != null) return fromRequest
        val fromConfig = normalizeAppId(readConfigAppId())
        if (fromConfig != null) return fromConfig
        val fromManifest = normalizeAppId(readMetaDataString(context, "QQ_APP_ID"))
        if (fromManifest != null) {
            Logger.warn(
                TAG,
                "QQ appId is loaded from AndroidManifest QQ_APP_ID. Please move it to app_config.json qq_app_id."
            )
            return fromManifest
        }
        return null
    }

    private fun buildQqBundle(
        context: Context,
        item: ShareItem,
        pending: ShareRegistry.PendingShare
    ): Bundle? {
        // The local image is resolved once up front, so a content URI is copied only once and its
        // cache file is tied to the pending share.
        val localImagePath = item.imagePath?.takeIf { it.isNotEmpty() }?.let {
            resolveImagePath(context, it, pending)
        }
        // An image path that is given but cannot be resolved fails the whole share instead of
        // quietly falling back to a link share.
        if (!item.imagePath.isNullOrEmpty() && localImagePath == null) {
            pending.onFail(-2602, "QQ image path is invalid or unreadable: ${item.imagePath}")
            return null
        }
        val appName = resolveAppName(context, item)
        // A link share takes priority over an image-only share. Here the item's summary fills the
        // title (falling back to the app label), imageUrl fills the summary, and videoPath is sent
        // as the remote image URL.
        if (!item.linkUrl.isNullOrEmpty()) {
            return Bundle().apply {
                putInt("req_type", 1)
                putString("title", item.summary ?: appName)
                putString("summary", item.imageUrl.orEmpty())
                putString("targetUrl", item.linkUrl)
                item.videoPath?.let { putString("imageUrl", it) }
                if (localImagePath != null) putString("imageLocalUrl", localImagePath)
                if (appName != null) putString("appName", appName)
            }
        }
        // Without a link, a resolved local image becomes an image-only request; a remote image
        // alone is not accepted.
        if (localImagePath != null) {
            return Bundle().apply {
                putInt("req_type", 5)
                putString("imageLocalUrl", localImagePath)
                if (appName != null) putString("appName", appName)
            }
        }
        // Reaching here means there is no link and no local image, so the two failures below
        // differ only in their message.
        if (!item.videoPath.isNullOrEmpty()) {
            pending.onFail(
                -2602,
                "QQ pure image share requires a local imagePath; imageUrl requires targetUrl"
            )
            return null
        }
        pending.onFail(-2602, "QQ share requires local imagePath or targetUrl")
        return null
    }

    private fun buildQzoneBundle(
        context: Context,
        item: ShareItem,
        pending: ShareRegistry.PendingShare
    ): Bundle? {
        val localImagePath = item.imagePath?.takeIf { it.isNotEmpty() }?.let {
            resolveImagePath(context, it, pending)
        }
        if (!item.imagePath.isNullOrEmpty() && localImagePath == null) {
            pending.onFail(-2602, "Qzone image path is invalid or unreadable: ${item.imagePath}")
            return null
        }
        val appName = resolveAppName(context, item)
        // Qzone link shares take a list for imageUrl. nonEmptyList drops empty values, so with
        // only a local image the list holds one entry, and with neither the key is left out.
        if (!item.linkUrl.isNullOrEmpty()) {
            return Bundle().apply {
                putInt("req_type", 1)
                putString("title", item.summary ?: appName)
                putString("summary", item.imageUrl.orEmpty())
                putString("targetUrl", item.linkUrl)
                nonEmptyList(localImagePath, item.videoPath)?.let { putStringArrayList("imageUrl", it) }
                if (appName != null) putString("appName", appName)
            }
        }
        // Image-only Qzone requests carry the image as a one-element list and use imageUrl as the
        // summary text.
        if (localImagePath != null) {
            return Bundle().apply {
                putInt("req_type", 3)
                putStringArrayList("imageUrl", arrayListOf(localImagePath))
                item.imageUrl?.let { putString("summary", it) }
                if (appName != null) putString("appName", appName)
            }
        }
        if (!item.videoPath.isNullOrEmpty()) {
            pending.onFail(
                -2602,
                "Qzone pure image share requires a local imagePath; imageUrl requires targetUrl"
            )
            return null
        }
        pending.onFail(-2602, "Qzone share requires local imagePath or targetUrl")
        return null
    }

    /**
     * Copies the caller's item with the target platform set. At most one of imagePath and
     * videoPath is carried over, with imagePath first, so the bundle builders never see both.
     */
    private fun buildRequest(item: ShareItem, platform: ShareItem.Platform): ShareItem {
        return ShareItem.Builder()
            .setTitle(item.title)
            .setPlatform(platform)
            .setSummary(item.summary)
            .setImageUrl(item.imageUrl)
            .setLinkUrl(item.linkUrl)
            .setDescription(item.description)
            .apply {
                if (!item.imagePath.isNullOrEmpty()) {
                    withImagePath(item.imagePath)
                } else if (!item.videoPath.isNullOrEmpty()) {
                    withVideoPath(item.videoPath)
                }
            }
            .build()
    }

    /**
     * Copies a content URI into the app cache so the SDK gets a real file path. File names combine
     * wall-clock milliseconds and nanoTime so that separate shares do not clash. Returns null when
     * the provider gives no stream, the copy is empty, or anything throws. A good copy is
     * registered with the pending share for deletion when the share finishes.
     */
    private fun copyUriToCache(
        context: Context,
        uri: Uri,
        pending: ShareRegistry.PendingShare
    ): String? {
        return try {
            val cacheDir = File(context.cacheDir, SHARE_CACHE_DIR)
            if (!cacheDir.exists()) cacheDir.mkdirs()
            val target = File(
                cacheDir,
                "qq-${System.currentTimeMillis()}-${System.nanoTime()}.${resolveFileExtension(context, uri)}"
            )
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            } ?: return null
            target.takeIf { it.isFile && it.length() > 0L }?.also(pending::deleteCacheOnFinish)?.absolutePath
        } catch (error: Throwable) {
            Logger.warnWithThrowable(TAG, "copyUriToCache failed: uri=$uri", error)
            null
        }
    }

    private fun createTencent(context: Context, appId: String): Tencent {
        // The permission flag is set before the instance is created. The first attempt passes this
        // app's FileProvider authority, and any failure retries with the SDK's default one.
        Tencent.setIsPermissionGranted(true)
        val appContext = context.applicationContext
        val authority = "${context.packageName}.selteto.share.fileprovider"
        return try {
            Tencent.createInstance(appId, appContext, authority)
        } catch (error: Throwable) {
            Logger.warnWithThrowable(TAG, "createTencent with authority failed, fallback to default authority", error)
            Tencent.createInstance(appId, appContext)
        }
    }

    /**
     * Returns true on every path, failures included; outcomes are reported through the callback or
     * the pending share, not through the return value.
     */
    private fun doShare(activity: Activity, item: ShareItem, callback: ShareCallback?): Boolean {
        val appId = getAppId(activity, item)
        // Failures before the pending share is opened go straight to the raw callback.
        if (appId.isNullOrEmpty()) {
            callback?.onFail(-2601, "QQ appId 为空，请在 app_config.json 配置 qq_app_id")
            return true
        }
        val tencent = createTencent(activity, appId)
        if (!tencent.isQQInstalled(activity)) {
            callback?.onFail(-3, "QQ client is not installed")
            return true
        }
        val channel = if (item.platform == ShareItem.Platform.QZONE) "qzone" else "qq"
        // From here on, failures go through pending so that the registry sees the share finish.
        val pending = ShareRegistry.open(activity, channel, callback)
        val bundle = when (item.platform) {
            ShareItem.Platform.QQ -> buildQqBundle(activity, item, pending)
            ShareItem.Platform.QZONE -> buildQzoneBundle(activity, item, pending)
        } ?: return true
        return try {
            when (item.platform) {
                ShareItem.Platform.QQ -> {
                    // The pending share, not the raw callback, backs the listener, so SDK results
                    // also close it.
                    val listener = createListener(pending, "shareToQQ")
                    // The result hook is registered before launching so that a quick reply from QQ
                    // is not missed.
                    listenForResult(pending, Constants.REQUEST_QQ_SHARE, listener)
                    tencent.shareToQQ(activity, bundle, listener)
                }
                ShareItem.Platform.QZONE -> {
                    // Link shares go through shareToQzone, pure image shares are published as a mood
                    if (!item.linkUrl.isNullOrEmpty()) {
                        val listener = createListener(pending, "shareToQzone")
                        listenForResult(pending, Constants.REQUEST_QZONE_SHARE, listener)
                        tencent.shareToQzone(activity, bundle, listener)
                    } else {
                        val listener = createListener(pending, "publishToQzone")
                        listenForResult(pending, Constants.REQUEST_QZONE_SHARE, listener)
                        tencent.publishToQzone(activity, bundle, listener)
                    }
                }
            }
            // The share is marked armed only after the launch call returns without throwing.
            pending.markArmed()
            Logger.debugWithTag(TAG, "share: launched target=${item.platform}")
            true
        } catch (error: Throwable) {
            Logger.warnWithThrowable(TAG, "share failed: target=${item.platform}", error)
            // A launch that throws is reported with its message, or with the exception's class
            // name when the message is null.
            pending.onFail(-2604, error.message ?: error.javaClass.simpleName)
            true
        }
    }

    /**
     * The item's description is used as the app name whenever it is non-null, even if blank.
     * Otherwise the trimmed app label is used, or null when the label is empty or cannot be read.
     */
    private fun resolveAppName(context: Context, item: ShareItem): String? {
        val explicit = item.description
        if (explicit != null) return explicit
        return runCatching {
            context.applicationInfo.loadLabel(context.packageManager).toString().trim().takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * Example: a URI typed image/png gives png. With no usable type, it tries the extension in the
     * URI string, and when both fail it defaults to jpg.
     */
    private fun resolveFileExtension(context: Context, uri: Uri): String {
        val mime = context.contentResolver.getType(uri)
        val ext = mime
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (ext != null) return ext
        val fromUrl = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return fromUrl ?: "jpg"
    }

    private fun resolveImagePath(
        context: Context,
        path: String?,
        pending: ShareRegistry.PendingShare
    ): String? {
        val raw = path?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val uri = Uri.parse(raw)
        // Plain paths and file URIs must point to an existing file, and content URIs are copied to
        // the cache. Any other scheme, such as http, gives null.
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            null, "" -> File(raw).takeIf { it.isFile }?.absolutePath
            "content" -> copyUriToCache(context, uri, pending)
            "file" -> uri.path?.let { File(it).takeIf { file -> file.isFile }?.absolutePath }
            else -> null
        }
    }

    // Accepts both the bare app id and the "tencent<appId>" scheme form
    private fun normalizeAppId(value: String?): String? {
        val raw = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (raw.startsWith("tencent", ignoreCase = true)) {
            // Example: tencent1234 gives 1234, while a bare tencent gives null; the prefix check
            // ignores case.
            return raw.substring("tencent".length).takeIf { it.isNotEmpty() }
        }
        return raw
    }

    /**
     * Keeps only non-null, non-empty values in their given order. It returns null instead of an
     * empty list so callers can leave the key out.
     */
    private fun nonEmptyList(vararg values: String?): ArrayList<String>? {
        val list = ArrayList<String>()
        values.forEach { value ->
            if (!value.isNullOrEmpty()) list.add(value)
        }
        return if (list.isEmpty()) null else list
    }

    private fun createListener(callback: ShareCallback?, label: String): IUiListener = ShareUiListener(label, callback)

    /**
     * QQ answers through the launching activity's onActivityResult, which the game passes to
     * SdkManager: the result with requestCode goes to the SDK for listener, once.
     */
    private fun listenForResult(pending: ShareRegistry.PendingShare, requestCode: Int, listener: IUiListener) {
        // The hook removes itself on the first result with a matching request code. It forwards
        // that result only if the pending share has not already finished, so a share settled
        // elsewhere is not reported again.
        SdkManager.getInstance().registerListener(object : BackKeyListener() {
            override fun onActivityResult(activity: Activity?, code: Int, resultCode: Int, data: Intent?) {
                if (code != requestCode) return
                SdkManager.getInstance().unregisterListener(this)
                if (!pending.isFinished) {
                    Tencent.onActivityResultData(code, resultCode, data, listener)
                }
            }
        })
    }

    /**
     * A failure while reading the config is logged and treated as no app id.
     */
    private fun readConfigAppId(): String? = runCatching {
        AppConfig.getInstance().qqAppId?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrElse {
        Logger.warnWithThrowable(TAG, "readAppConfigAppId failed", it)
        null
    }

    private fun readMetaDataString(context: Context, key: String): String? = runCatching {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val metaData = appInfo.metaData ?: return null
        // Numeric meta-data values are stored as integers, so a missing string falls back to
        // getInt, and zero there counts as absent.
        metaData.getString(key)?.trim()?.takeIf { it.isNotEmpty() } ?: metaData.getInt(key, 0).takeIf { it != 0 }?.toString()
    }.getOrNull()

    private const val TAG = "QQOfficialShareClient"
    private const val SHARE_CACHE_DIR = "demoapp-share"
}
