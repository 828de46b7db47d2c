/*
 * Shares text, local images or a local video to Weibo through the official SDK and reports the
 * outcome to a ShareCallback. share validates the request, makes sure the SDK is registered, and
 * opens a PendingShare in ShareRegistry. It then builds the message on a background thread through
 * ShareExecutor and launches it in the success handler. listenForResult feeds later activity
 * results to the SDK until the pending share finishes. Local files become FileProvider content
 * URIs granted to the Weibo package, and each grant is handed to the pending share for revocation
 * when it finishes.
 */
package weibo.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.account.BackKeyListener
import app.account.SdkManager
import app.account.ShareCallback
import app.share.ShareImageCompressor
import app.share.ShareExecutor
import app.share.ShareRegistry
import app.share.ShareRegistry.PendingShare
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.MultiImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.VideoSourceObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.share.WbShareCallback
import java.io.File
import log.Logger
import share.ShareOpenGraphContent as WeiboShareRequest

object WeiboShareClient {

  /**
   * Returns true on every path, so failures reach the caller only through the callback. Failures
   * before ShareRegistry.open go straight to the callback, and later ones go through pending.
   */
  fun share(activity: Activity, request: WeiboShareRequest, callback: ShareCallback?): Boolean {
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
    // The same clientOnly flag is passed to shareMessage below.
    if (request.clientOnly && !weiboApi.isWBAppInstalled) {
      callback?.onFail(-3, "Weibo client is not installed")
      return true
    }

    val pending = ShareRegistry.open(activity, "weibo", callback)
    ShareExecutor.execute(
      background = { buildShareMessage(activity.applicationContext, request, pending) },
      onSuccess = { message ->
        if (message == null || pending.isFinished) {
          return@execute
        }
        runCatching {
          weiboApi.shareMessage(activity, message, request.clientOnly)
          pending.markArmed()
          listenForResult(weiboApi, pending)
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
      onFailure = { throwable ->
        Logger.warnWithThrowable("WeiboOfficialShareClient", "prepare share message failed", throwable)
        pending.onFail(
          -2302,
          throwable.message ?: throwable::class.java.simpleName,
        )
      },
    )
    return true
  }

  /**
   * The Weibo SDK opens its share page for a result; the game passes the launching activity's
   * results to SdkManager, and doResultIntent reads Weibo's answer from them (a result without
   * one is left alone).
   */
  private fun listenForResult(weiboApi: IWBAPI, pending: PendingShare) {
    // The listener stays registered across results until pending finishes. A result that leaves
    // the share unfinished keeps it in place for the next one, and the listener removes itself
    // from inside the callback.
    SdkManager.getInstance().registerListener(object : BackKeyListener() {
      override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (!pending.isFinished) {
          weiboApi.doResultIntent(data, object : WbShareCallback {
            override fun onComplete() = pending.onSuccess()

            override fun onCancel() = pending.onCancel()

            override fun onError(error: UiError?) =
              pending.onFail(-2303, error?.errorMessage ?: "Weibo share failed")
          })
        }
        if (pending.isFinished) {
          SdkManager.getInstance().unregisterListener(this)
        }
      }
    })
  }

  /**
   * A video takes precedence: when videoPath is set, imagePaths are ignored, while text is
   * attached in every case. Returns null only after reporting a -2302 failure through pending.
   */
  private fun buildShareMessage(
    context: Context,
    request: WeiboShareRequest,
    pending: PendingShare,
  ): WeiboMultiMessage? {
    val message = WeiboMultiMessage()
    request.text?.let { message.textObject = TextObject().apply { text = it } }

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
      val videoParcel = VideoSourceObject().apply {
        videoPath = videoUri
      }
      // A cover that cannot be resolved is dropped silently; the video is still shared without it.
      request.coverPath?.let { resolveUri(context, it)?.let { coverUri -> videoParcel.coverPath = coverUri } }
      message.videoSourceObject = videoParcel
      grantReadPermission(context, videoUri, pending)
      videoParcel.coverPath?.let { grantReadPermission(context, it, pending) }
      return message
    }

    when {
      request.imagePaths.isEmpty() -> Unit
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
        message.imageObject = imageParam
      }
      else -> {
        // The return inside run leaves buildShareMessage at the first bad path. Grants made for
        // earlier images stay registered with pending for revocation.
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
        message.multiImageObject = MultiImageObject().apply { imageList = ArrayList(imageUris) }
      }
    }
    return message
  }

  private fun buildImageObject(path: String): ImageObject? {
    val localPath = resolveLocalPath(path) ?: return null
    val compressed = ShareImageCompressor.compressForShare(java.io.File(localPath), ShareImageCompressor.STRICT)
      ?: return null
    // If the SDK's checkArgs rejects the compressed data, null is returned, and the caller reports
    // it as an invalid path.
    return ImageObject().apply { imageData = compressed }.takeIf { it.checkArgs() }
  }

  private fun canOpenUri(context: Context, uri: Uri): Boolean = runCatching {
    // Probes readability by opening and closing a stream. A null stream or any exception counts as
    // unreadable.
    context.contentResolver.openInputStream(uri)?.use { true } ?: false
  }.getOrDefault(false)

  private fun fileToProviderUri(context: Context, file: File): Uri? =
    runCatching {
      // getUriForFile throws when the authority is not a declared provider or the file lies
      // outside its configured paths. Here that becomes null, which callers treat as an unreadable
      // path.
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
    // Revocation is registered even when the grant failed.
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

  private fun resolveUri(context: Context, path: String): Uri? {
    val trimmed = path.trim()
    if (trimmed.isEmpty()) {
      return null
    }
    val uri = Uri.parse(trimmed)
    // A content URI is kept as-is only if it opens. File and bare paths must be regular files and
    // are converted to FileProvider URIs, since the Weibo app cannot read raw file paths.
    return when (uri.scheme?.lowercase()) {
      "content" -> uri.takeIf { canOpenUri(context, it) }
      "file" -> uri.path?.let(::File)?.takeIf(File::isFile)?.let { fileToProviderUri(context, it) }
      null, "" -> File(trimmed).takeIf(File::isFile)?.let { fileToProviderUri(context, it) }
      else -> null
    }
  }
}
