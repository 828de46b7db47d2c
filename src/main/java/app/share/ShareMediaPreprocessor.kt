/*
 * Copies each media path inside a share request into a new file under the app cache and rebuilds
 * the request with the copied paths. Each prepare* entry point chooses, field by field, a byte
 * limit and whether image compression runs, then calls prepareMediaFile. prepareMediaFile reads
 * content, http(s), file or bare paths and enforces the limit while copying. It passes every file
 * it keeps to the pending share's deleteCacheOnFinish. Cache files older than one day are purged
 * at the start of each copy.
 */
package app.share

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import log.Logger
import share.PublishOptions
import share.ShareHashtagContent
import share.ShareItem
import share.ShareMediaRequest
import share.ShareMessage
import share.ShareOpenGraphContent

internal object ShareMediaPreprocessor {
  /**
   * The limits are 26,214,400 and 536,870,912 bytes. Passing exactly VIDEO_LIMIT_BYTES also makes
   * prepareMediaFile fall back to an mp4 extension instead of jpg.
   */
  private const val IMAGE_LIMIT_BYTES = 25L * 1024 * 1024
  private const val VIDEO_LIMIT_BYTES = 512L * 1024 * 1024
  private const val CACHE_TTL_MILLIS = 24L * 60 * 60 * 1000
  private const val CONNECT_TIMEOUT_MILLIS = 10_000
  private const val READ_TIMEOUT_MILLIS = 15_000

  fun prepareImageContent(
    context: Context,
    request: ShareMessage,
    operation: ShareRegistry.PendingShare
  ): ShareMessage {
    // If one tag fails, the exception aborts the whole request, but copies made for earlier tags
    // have already been passed to operation.
    val tags = request.tags.map { prepareImageFile(context, it, operation) }
    return ShareMessage.Builder()
      .setTitle(request.title)
      .setTags(tags)
      .setLink(request.link)
      .setDuration(request.duration)
      .setCount(request.count)
      .build()
  }

  fun prepareVideoContent(
    context: Context,
    request: PublishOptions,
    operation: ShareRegistry.PendingShare
  ): PublishOptions {
    return PublishOptions.Builder()
      .setCount(request.count)
      .setTitle(
        // 2 takes the video path: larger size limit and no image compression.
        if (request.count == 2) prepareMediaFile(context, request.title, VIDEO_LIMIT_BYTES, operation)
        else prepareImageFile(context, request.title, operation)
      )
      .setLink(request.link)
      .addTags(request.tags)
      .setExtras(null)
      .setRange(request.rangeStart, request.rangeEnd)
      .setScheduleType(request.scheduleType)
      .build()
  }

  fun prepareLinkContent(
    context: Context,
    request: ShareItem,
    operation: ShareRegistry.PendingShare
  ): ShareItem {
    val imageCache = request.imagePath
      ?.takeIf { it.isNotEmpty() }
      ?.let { prepareImageFile(context, it, operation) }
    // The video is copied only when no image was copied and linkUrl is null or empty. For example,
    // imagePath null, linkUrl "" and a video path gives a cached video, while any non-empty
    // linkUrl leaves videoPath untouched.
    val videoCache = request.videoPath
      ?.takeIf {
        imageCache == null && request.linkUrl.isNullOrEmpty() && it.isNotEmpty()
      }
      ?.let { prepareMediaFile(context, it, VIDEO_LIMIT_BYTES, operation) }
    val builder = ShareItem.Builder()
      .setTitle(request.title)
      .setPlatform(request.platform)
      .setSummary(request.summary)
      .setImageUrl(request.imageUrl)
      .setLinkUrl(request.linkUrl)
      .setDescription(request.description)
    // Only one media path is set. When nothing was copied, the original videoPath, possibly null
    // or empty, passes through as is.
    when {
      imageCache != null -> builder.withImagePath(imageCache)
      videoCache != null -> builder.withVideoPath(videoCache)
      else -> builder.withVideoPath(request.videoPath)
    }
    return builder.build()
  }

  fun prepareImageListContent(
    context: Context,
    request: ShareHashtagContent,
    operation: ShareRegistry.PendingShare
  ): ShareHashtagContent {
    val hashtags = request.hashtags.map { prepareImageFile(context, it, operation) }
    return ShareHashtagContent.ShareHashtagContentBuilder()
      .setTitle(request.title)
      .setContentDescription(request.contentDescription)
      .setHashtags(hashtags)
      .setPeopleIds(request.peopleIds)
      .setPlaceId(request.placeId)
      .setRef(request.ref)
      .build()
  }

  fun prepareMusicContent(
    context: Context,
    request: ShareMediaRequest,
    operation: ShareRegistry.PendingShare
  ): ShareMediaRequest {
    // pageId wins over userId when both are set. This path and link use the image byte limit
    // without compression, so an unresolved extension becomes jpg.
    return ShareMediaRequest.ShareMediaRequestBuilder()
      .setContentId(request.contentId)
      .setMode(request.mode)
      .setCaption(request.caption)
      .setDescription(request.description)
      .setTitle(request.title)
      .setRef(request.ref)
      .setPage(
        (request.pageId ?: request.userId)?.let {
          prepareMediaFile(context, it, IMAGE_LIMIT_BYTES, operation)
        }
      )
      .setLink(request.link?.let { prepareMediaFile(context, it, IMAGE_LIMIT_BYTES, operation) })
      .setQuote(request.quote)
      .build()
  }

  fun prepareMixedContent(
    context: Context,
    request: ShareOpenGraphContent,
    operation: ShareRegistry.PendingShare
  ): ShareOpenGraphContent {
    val tags = request.tags.map { prepareImageFile(context, it, operation) }
    // title is copied under the video limit with an mp4 fallback, while description and tags go
    // through image compression.
    return ShareOpenGraphContent.ShareOpenGraphContentBuilder()
      .setObjectType(request.objectType)
      .setAction(request.action)
      .setObjectUrl(request.objectUrl)
      .setImageUrl(request.imageUrl)
      .setTags(tags)
      .setTitleAndDescription(
        request.title?.let { prepareMediaFile(context, it, VIDEO_LIMIT_BYTES, operation) },
        request.description?.let { prepareImageFile(context, it, operation) }
      )
      .setShouldRender(request.isShouldRender)
      .build()
  }

  private fun prepareImageFile(
    context: Context,
    path: String,
    operation: ShareRegistry.PendingShare
  ): String {
    return prepareMediaFile(context, path, IMAGE_LIMIT_BYTES, operation, ShareImageCompressor.DEFAULT)
  }

  private fun prepareMediaFile(
    context: Context,
    path: String,
    limit: Long,
    operation: ShareRegistry.PendingShare,
    compressLimit: ShareImageCompressor.Limit? = null
  ): String {
    val source = path.trim()
    if (source.isEmpty()) throw IOException("分享媒体路径为空")
    val cacheDir = getShareCacheDir(context)
    // Purging happens before the new file is created, so it only removes files left by earlier
    // calls.
    deleteExpiredCache(cacheDir)
    val uri = Uri.parse(source)
    // The fallback extension depends only on limit, not on whether compression follows.
    val extension = resolveExtension(
      context,
      uri,
      source,
      if (limit == VIDEO_LIMIT_BYTES) "mp4" else "jpg"
    )
    val target = File(cacheDir, "share-${UUID.randomUUID()}.$extension")
    // This is set only once the result path is ready. On any exception before that, the finally
    // block deletes the partial copy.
    var completed = false
    try {
      // A bare path such as /sdcard/a.jpg parses with no scheme and is read as a local file.
      // Directories and missing files fail in both file branches.
      when (uri.scheme?.lowercase(Locale.US)) {
        "content" -> context.contentResolver.openInputStream(uri)?.use {
          copyWithLimit(it, target, limit)
        } ?: throw IOException("无法读取分享媒体：$source")
        "https", "http" -> downloadToFile(source, target, limit)
        "file" -> uri.path?.let { File(it) }?.takeIf { it.isFile }?.inputStream()?.use {
          copyWithLimit(it, target, limit)
        } ?: throw IOException("分享媒体文件不存在：$source")
        null, "" -> File(source).takeIf { it.isFile }?.inputStream()?.use {
          copyWithLimit(it, target, limit)
        } ?: throw IOException("分享媒体文件不存在：$source")
        else -> throw IOException("不支持的分享媒体协议：${uri.scheme}")
      }
      // This rejects zero-byte copies, such as from an empty stream, which copyWithLimit accepts.
      if (!target.isFile || target.length() <= 0) throw IOException("分享媒体为空")
      // The raw copy is registered before compression, so it is registered even if constrainFile
      // then throws.
      operation.deleteCacheOnFinish(target)
      val output = if (compressLimit == null) {
        target
      } else {
        ShareImageCompressor.constrainFile(target, cacheDir, compressLimit)
      }
      // A different path means the compressor wrote a new file. The uncompressed copy is deleted
      // right away, and only a failed delete is logged.
      if (output.absolutePath != target.absolutePath) {
        operation.deleteCacheOnFinish(output)
        if (!target.delete()) {
          Logger.warn("ShareMediaPreprocessor", "failed to delete uncompressed share cache: ${target.absolutePath}")
        }
      }
      completed = true
      return output.absolutePath
    } finally {
      if (!completed) {
        target.delete()
      }
    }
  }

  private fun getShareCacheDir(context: Context): File {
    val cacheDir = File(context.cacheDir, "lumenfox-share")
    if (!cacheDir.exists() && !cacheDir.mkdirs()) throw IOException("无法创建分享缓存目录")
    return cacheDir
  }

  private fun downloadToFile(url: String, target: File, limit: Long) {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = CONNECT_TIMEOUT_MILLIS
      readTimeout = READ_TIMEOUT_MILLIS
      instanceFollowRedirects = true
    }
    try {
      connection.connect()
      val status = connection.responseCode
      if (status !in 200..299) throw IOException("下载分享媒体失败：HTTP $status")
      // contentLengthLong is -1 when the server sends no length, so this early check passes and
      // copyWithLimit enforces the limit while streaming.
      if (connection.contentLengthLong > limit) throw IOException("分享媒体超过大小限制")
      connection.inputStream.use { copyWithLimit(it, target, limit) }
    } finally {
      connection.disconnect()
    }
  }

  private fun copyWithLimit(input: InputStream, target: File, limit: Long) {
    var total = 0L
    FileOutputStream(target).use { output ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) return
        total += read
        // The total is checked before writing, so the file never exceeds limit bytes. With a 25
        // MiB limit, a read that brings the total to 26,214,401 throws, and the caller's finally
        // block removes the partial file.
        if (total > limit) throw IOException("分享媒体超过大小限制")
        output.write(buffer, 0, read)
      }
    }
  }

  private fun resolveExtension(context: Context, uri: Uri, path: String, fallback: String): String {
    val mime = if (uri.scheme.equals("content", ignoreCase = true)) {
      context.contentResolver.getType(uri)
    } else null
    val extension = mime?.let(MimeTypeMap.getSingleton()::getExtensionFromMimeType)
      ?: MimeTypeMap.getFileExtensionFromUrl(path.substringBefore('?').substringBefore('#'))
    // Anything other than 1 to 8 lowercase letters or digits, or no extension at all, falls back.
    return extension?.lowercase(Locale.US)?.takeIf { it.matches(Regex("[a-z0-9]{1,8}")) } ?: fallback
  }

  private fun deleteExpiredCache(cacheDir: File) {
    val expiresBefore = System.currentTimeMillis() - CACHE_TTL_MILLIS
    // listFiles returns null when the directory can't be listed, which makes this a no-op.
    // Subdirectories are never removed.
    cacheDir.listFiles()
      ?.filter { it.isFile && it.lastModified() < expiresBefore }
      ?.forEach {
        if (!it.delete()) {
          Logger.warn("ShareMediaPreprocessor", "failed to delete expired share cache: ${it.absolutePath}")
        }
      }
  }
}
