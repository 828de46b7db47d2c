package weibo.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.account.ShareCallback
import app.model.SinaImageParam
import app.model.SinaShareRequest
import app.model.StringParcel
import app.model.UriListParcel
import app.model.UriPairParcel
import app.share.ImageCompressor
import app.share.ShareExecutor
import app.share.ShareRegistry
import app.share.ShareRegistry.PendingShare
import java.io.File
import log.Logger
import share.WeiboShareRequest

object WeiboShareClient {

  /**
   * Always returns true, even on failure; the outcome reaches the caller only through the
   * callback.
   */
  fun share(activity: Activity, request: WeiboShareRequest, callback: ShareCallback?): Boolean {
    // At least one of text, images or video is required; whitespace-only text still counts as
    // text.
    if (request.text.isNullOrEmpty() &&
      request.imagePaths.isEmpty() &&
      request.videoPath.isNullOrEmpty()
    ) {
      callback?.onFail(
        -2302,
        "Weibo share requires text, local images, or local video",
      )
      return true
    }

    if (!WeiboOpenSdkInitializer.ensureInitialized(activity, request)) {
      callback?.onFail(
        -2301,
        "微博 appKey 为空，请在 app_config.json 配置 weibo_app_key，或通过 WeiboShareRequest 设置。",
      )
      return true
    }

    val weiboApi = WeiboOpenSdkInitializer.createWeiboApi(activity)
    if (request.clientOnly && !weiboApi.isWeiboAppInstalled) {
      callback?.onFail(-3, "Weibo client is not installed")
      return true
    }

    // Opened before the background work so that later failures, including those inside
    // buildShareMessage, are reported through the same pending share.
    val pending = ShareRegistry.open(activity, "weibo", callback)
    ShareExecutor.execute(
      background = { buildShareMessage(activity.applicationContext, request, pending) },
      mainThread = { message ->
        if (message == null || pending.isFinished) {
          return@execute
        }
        runCatching {
          weiboApi.sendRequest(activity, message, request.clientOnly)
          // Marked only after sendRequest returns without throwing.
          pending.markArmed()
          Logger.debugWithTag(
            "WeiboOfficialShareClient",
            "share: launched imageCount=${request.imagePaths.size}, hasVideo=${!request.videoPath.isNullOrEmpty()}, clientOnly=${request.clientOnly}",
          )
        }.onFailure { throwable ->
          Logger.warnWithThrowable("WeiboOfficialShareClient", "share failed", throwable)
          pending.onFail(
            -2304,
            throwable.message ?: throwable::class.java.simpleName,
          )
        }
      },
      onBackgroundException = { throwable ->
        Logger.warnWithThrowable("WeiboOfficialShareClient", "prepare share message failed", throwable)
        pending.onFail(
          -2302,
          throwable.message ?: throwable::class.java.simpleName,
        )
      },
    )
    return true
  }

  private fun buildShareMessage(
    context: Context,
    request: WeiboShareRequest,
    pending: PendingShare,
  ): SinaShareRequest? {
    val message = SinaShareRequest()
    request.text?.let { message.text = StringParcel().apply { text = it } }

    // When a video is given, its message is returned early and any images are not added.
    val videoUriSpec = request.videoPath
    if (!videoUriSpec.isNullOrEmpty()) {
      val videoUri = resolveUri(context, videoUriSpec)
      if (videoUri == null) {
        pending.onFail(
          -2302,
          "Weibo video path is invalid or unreadable: $videoUriSpec",
        )
        return null
      }
      val videoParcel = UriPairParcel().apply {
        secondaryUri = videoUri
      }
      // An unreadable cover is dropped without failing the share.
      request.coverPath?.let { resolveUri(context, it)?.let { coverUri -> videoParcel.primaryUri = coverUri } }
      message.video = videoParcel
      grantReadPermission(context, videoUri, pending)
      videoParcel.primaryUri?.let { grantReadPermission(context, it, pending) }
      return message
    }

    when {
      request.imagePaths.isEmpty() -> Unit
      // One image is sent as compressed bytes. Two or more are sent as content URIs, each with a
      // read grant.
      request.imagePaths.size == 1 -> {
        val imageUriSpec = request.imagePaths.first()
        val imageParam = buildImageObject(imageUriSpec)
        if (imageParam == null) {
          pending.onFail(
            -2302,
            "Weibo image path is invalid or unreadable: $imageUriSpec",
          )
          return null
        }
        message.image = imageParam
      }
      else -> {
        // The return inside the lambda exits buildShareMessage, so one unreadable image cancels
        // the whole share. Images granted before it stay registered for revocation.
        val imageUris = request.imagePaths.map { spec ->
          resolveUri(context, spec)?.also { grantReadPermission(context, it, pending) }
            ?: run {
              pending.onFail(
                -2302,
                "Weibo image path is invalid or unreadable: $spec",
              )
              return null
            }
        }
        message.images = UriListParcel().apply { uris = imageUris }
      }
    }
    return message
  }

  /**
   * Accepts only plain or file: paths; a content: URI yields null here.
   */
  private fun buildImageObject(path: String): SinaImageParam? {
    val localPath = resolveLocalPath(path) ?: return null
    val compressed = ImageCompressor.compressForShare(java.io.File(localPath), ImageCompressor.strictLimit)
      ?: return null
    return SinaImageParam().apply { bytes = compressed }.takeIf { it.isValid }
  }

  private fun canOpenUri(context: Context, uri: Uri): Boolean = runCatching {
    // A null stream counts as unreadable, and so does any exception.
    context.contentResolver.openInputStream(uri)?.use { true } ?: false
  }.getOrDefault(false)

  private fun fileToProviderUri(context: Context, file: File): Uri? =
    runCatching {
      FileProvider.getUriForFile(
        context,
        "${context.packageName}.selteto.share.fileprovider",
        file,
      )
    }
      .onFailure { throwable ->
        Logger.warnWithThrowable("WeiboOfficialShareClient", "fileToProviderUri failed: ${file.absolutePath}", throwable)
      }
      .getOrNull()

  // The Weibo app reads shared files through content URIs, so it needs read access to them.
  private fun grantReadPermission(context: Context, uri: Uri, pending: PendingShare) {
    runCatching {
      context.grantUriPermission(
        "com.sina.weibo",
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION,
      )
    }.onFailure { throwable ->
      Logger.warnWithThrowable("WeiboOfficialShareClient", "grantReadPermission failed: uri=$uri", throwable)
    }
    // Revocation is registered even when the grant above failed.
    pending.revokeUriOnFinish(context, uri)
  }

  private fun resolveLocalPath(path: String): String? {
    val trimmed = path.trim()
    if (trimmed.isEmpty()) {
      return null
    }
    val uri = Uri.parse(trimmed)
    val scheme = uri.scheme?.lowercase()
    return when (scheme) {
      "file" -> uri.path?.let(::File)?.takeIf(File::isFile)?.absolutePath
      null, "" -> File(trimmed).takeIf(File::isFile)?.absolutePath
      else -> null
    }
  }

  /**
   * content: URIs are kept only if they can be opened. Plain and file: paths are turned into
   * FileProvider URIs, and any other scheme is rejected.
   */
  private fun resolveUri(context: Context, path: String): Uri? {
    val trimmed = path.trim()
    if (trimmed.isEmpty()) {
      return null
    }
    val uri = Uri.parse(trimmed)
    return when (uri.scheme?.lowercase()) {
      "content" -> uri.takeIf { canOpenUri(context, it) }
      "file" -> uri.path?.let(::File)?.takeIf(File::isFile)?.let { fileToProviderUri(context, it) }
      null, "" -> File(trimmed).takeIf(File::isFile)?.let { fileToProviderUri(context, it) }
      else -> null
    }
  }
}
