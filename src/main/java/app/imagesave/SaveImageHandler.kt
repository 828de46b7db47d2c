package app.imagesave

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.account.ShareCallback
import log.Logger
import permissions.PermissionCallback
import permissions.PermissionGroups
import permissions.PermissionHelper
import share.SaveImageRequest
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Handles requests to save an image to the device's public image album.
 *
 * Pipeline:
 * 1. Detect source type (content:// MediaStore URI, file path, or HTTP URL).
 * 2. MediaStore input that is already published → callback success without re-copy.
 * 3. Local path under the public album passes MediaScanner validation → success.
 * 4. Otherwise copy/download to the public album:
 *    - Android 10+ → MediaStore.Images.Media
 *    - Android 9 and below → Environment.DIRECTORY_PICTURES/WelneViaShare
 */
internal object SaveImageHandler {

    private const val LOG_TAG: String = "SaveImageHandler"

    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes. The cap applies only to HTTP downloads, both to the
     * declared length and while streaming. Local and content sources are copied without a cap.
     */
    private const val MAX_IMAGE_BYTES: Long = 20L * 1024L * 1024L

    private const val TEMP_DIR: String = "bamboo-save-image"

    private const val IMAGE_MIME_PREFIX: String = "image/"

    private const val IMAGE_SAVE_ALBUM_DIR: String = "WelneViaShare"

    private const val IMAGE_SAVE_FILE_PREFIX: String = "bamboo-share-"

    /**
     * One thread means saves run one at a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bamboo-save-image-io")
    }

    /** Checks whether the given value is an HTTP or HTTPS URL. */
    private fun isHttpUrl(value: String?): Boolean {
        val normalized = value?.trim()?.lowercase(Locale.US).orEmpty()
        return normalized.startsWith("http://") || normalized.startsWith("https://")
    }

    /** Checks whether the file resides within the given directory. */
    private fun isWithinDirectory(file: File, directory: File): Boolean {
        return try {
            val filePath = file.canonicalPath
            val directoryPath = directory.canonicalPath
            // The separator is appended so that a sibling such as "WelneViaShare2" does not pass
            // as inside "WelneViaShare". Canonical paths resolve ".." and symlinks before the
            // comparison. An unresolvable path counts as outside.
            filePath == directoryPath || filePath.startsWith(directoryPath + File.separator)
        } catch (throwable: IOException) {
            Logger.warn(LOG_TAG, "resolve image path failed: ${throwable.message}")
            false
        }
    }

    /** Checks whether the relative path points to the WelneViaShare album. */
    private fun isPicturesAlbumPath(relativePath: String?): Boolean {
        // A trailing slash is tolerated, so "Pictures/WelneViaShare/" matches. Subfolders of the
        // album do not match.
        val normalized = relativePath?.trim()?.trimEnd('/').orEmpty()
        return normalized == "${Environment.DIRECTORY_PICTURES}/$IMAGE_SAVE_ALBUM_DIR"
    }

    /** Normalizes an image MIME type, returning null if not an image type. */
    private fun normalizeImageMime(value: String?): String? {
        // Parameters and case are dropped, so "IMAGE/PNG; q=1" becomes "image/png".
        val mimeType = value?.substringBefore(';')?.trim()?.lowercase(Locale.US)
        return if (mimeType?.startsWith(IMAGE_MIME_PREFIX) == true) mimeType else null
    }

    /** Notifies failure on the UI thread. */
    private fun notifyFailure(activity: Activity, callback: ShareCallback?, message: String) {
        // With a null callback, the outcome is reported to no one.
        val target = callback ?: return
        activity.runOnUiThread { target.onFail(-1, message) }
    }

    /** Notifies success on the UI thread. */
    private fun notifySuccess(activity: Activity, callback: ShareCallback?) {
        val target = callback ?: return
        activity.runOnUiThread { target.onSuccess() }
    }

    /** Opens the source as an InputStream (supports MediaStore, file, and HTTP). */
    private fun openImageStream(context: Context, source: String, uri: Uri): InputStream? {
        return when {
            uri.scheme == "content" || uri.scheme == "file" ->
                context.contentResolver.openInputStream(uri)
            isHttpUrl(source) -> URL(source).openStream()
            else -> FileInputStream(File(source))
        }
    }

    /** Returns the file extension from a known HTTP URL. */
    private fun extensionForUrl(source: String): String {
        // The query string is removed before matching, so "a.png?x=1" gives ".png". Any other
        // ending falls back to ".jpg". This value includes the dot, unlike extensionFromMime.
        val path = source.lowercase(Locale.US).substringBefore('?')
        return when {
            path.endsWith(".png") -> ".png"
            path.endsWith(".webp") -> ".webp"
            path.endsWith(".jpeg") -> ".jpeg"
            else -> ".jpg"
        }
    }

    private data class ImageFormat(val mimeType: String, val extension: String)

    /** Resolves the MIME type and extension from various sources. */
    private fun resolveFormat(context: Context, source: String, uri: Uri): ImageFormat? {
        val resolver = if (uri.scheme == "content") runCatching { context.contentResolver.getType(uri) }.getOrNull() else null
        val extension = MimeTypeMap.getFileExtensionFromUrl(source).lowercase(Locale.US)
        val extensionMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        /**
         * The first usable image type wins, in this order: decoded header bytes, then the
         * provider's reported type, then the type from the file extension. Values that are not
         * image types are skipped.
         */
        val mimeType = listOf(detectMimeType(context, source, uri), resolver, extensionMime)
            .firstNotNullOfOrNull(::normalizeImageMime)
            ?: return null
        /**
         * A type with no known extension fails the whole save with "cannot determine image MIME
         * type".
         */
        val typeExtension = extensionFromMime(mimeType) ?: return null
        return ImageFormat(mimeType, typeExtension)
    }

    /** Submits a save task to the I/O thread. */
    private fun submitSave(source: String, activity: Activity, callback: ShareCallback?) {
        executor.execute { runSave(source, activity, callback) }
    }

    /** Runs the save operation on the I/O thread. */
    private fun runSave(source: String, activity: Activity, callback: ShareCallback?) {
        try {
            val uri = Uri.parse(source)
            if (isLocalPath(source)) {
                saveFromLocalFile(activity, source, callback)
            } else if (isHttpUrl(source)) {
                saveFromUrl(activity, source, callback)
            } else if (isMediaStoreUri(activity, uri)) {
                notifySuccess(activity, callback)
            } else {
                saveImageSafe(activity, source, callback)
            }
        } catch (throwable: Exception) {
            Logger.warnWithThrowable(LOG_TAG, "save image failed", throwable)
            notifyFailure(activity, callback, throwable.message ?: throwable.javaClass.simpleName)
        }
    }

    /** Saves from a local file path, copying if outside the public album. */
    private fun saveFromLocalFile(activity: Activity, source: String, callback: ShareCallback?) {
        val path = Uri.parse(source).let { uri ->
            when (uri.scheme) { "file" -> uri.path; else -> source }
        }
        if (path.isNullOrEmpty()) {
            notifyFailure(activity, callback, "image path is invalid")
            return
        }
        val file = File(path)
        if (!file.isFile) {
            notifyFailure(activity, callback, "image file does not exist")
            return
        }
        // Files outside the album are copied, never moved, so the source file stays where it is.
        if (!isWithinDirectory(file, publicAlbumDir())) {
            saveImageSafe(activity, file.absolutePath, callback)
            return
        }
        // The scan callback does not run on the executor, so the fallback copy is handed back to
        // it. If the scan finds nothing, a second file with a new name is written to the album,
        // and the original is left in place.
        MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), null) { _, uri ->
            if (uri != null) notifySuccess(activity, callback)
            else executor.execute { saveImageSafe(activity, file.absolutePath, callback) }
        }
    }

    /** Safely saves, reporting failure on exception. */
    private fun saveImageSafe(activity: Activity, source: String, callback: ShareCallback?) {
        try {
            saveImage(activity, source, callback)
        } catch (e: Exception) {
            notifyFailure(activity, callback, e.message ?: e.javaClass.simpleName)
        }
    }

    /** Copies or writes the image to the public album. */
    private fun saveImage(activity: Activity, source: String, callback: ShareCallback?) {
        val uri = Uri.parse(source)
        val format = resolveFormat(activity, source, uri) ?: throw IOException("cannot determine image MIME type")
        // The name is the prefix plus the current milliseconds plus the extension, for example
        // "bamboo-share-<millis>.png".
        val fileName = "$IMAGE_SAVE_FILE_PREFIX${System.currentTimeMillis()}.${format.extension}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, format.mimeType)
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$IMAGE_SAVE_ALBUM_DIR")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = activity.contentResolver
            val targetUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("save image failed")
            try {
                (openImageStream(activity, source, uri) ?: throw IOException("cannot open image source")).use { input ->
                    resolver.openOutputStream(targetUri)?.use { output -> input.copyTo(output) }
                        ?: throw IOException("cannot open MediaStore output")
                }
                // Values are cleared so the update changes only IS_PENDING and does not rewrite
                // the name, type or path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                if (resolver.update(targetUri, values, null, null) <= 0) {
                    throw IOException("cannot publish MediaStore image")
                }
            } catch (throwable: Throwable) {
                runCatching { resolver.delete(targetUri, null, null) }
                    .onFailure { cleanupError ->
                        Logger.warnWithThrowable(LOG_TAG, "delete pending MediaStore image failed", cleanupError)
                    }
                throw throwable
            }
            notifySuccess(activity, callback)
            return
        }
        val directory = publicAlbumDir()
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("cannot create image album directory")
        }
        val target = File(directory, fileName)
        try {
            (openImageStream(activity, source, uri) ?: throw IOException("cannot open image source")).use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            // The scan is asynchronous, so the callback fires after this method returns. A failed
            // scan deletes the copy and reports failure.
            MediaScannerConnection.scanFile(
                activity,
                arrayOf(target.absolutePath),
                arrayOf(format.mimeType)
            ) { _, uri ->
                if (uri != null) notifySuccess(activity, callback)
                else {
                    deletePublicFile(target)
                    notifyFailure(activity, callback, "refresh image album failed")
                }
            }
        } catch (throwable: Exception) {
            // A partly written file is removed before rethrowing.
            deletePublicFile(target)
            throw throwable
        }
    }

    /** Copies data from input to output with a size limit. */
    private fun copyLimited(input: InputStream, output: FileOutputStream, limit: Long): Long {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            total += read.toLong()
            // The total is checked before the chunk is written, so at most limit bytes reach the
            // file. With the 20 MiB limit, a read that brings the total to 20,971,521 throws and
            // that chunk is dropped.
            if (total > limit) {
                // Integer division rounds down, so 20,971,520 reports "20 MiB".
                throw IOException("image exceeds ${limit / 1024L / 1024L} MiB limit")
            }
            output.write(buffer, 0, read)
        }
        return total
    }

    /** Deletes a cached file, logging a warning if deletion fails. */
    private fun deleteCachedFile(file: File) {
        if (file.exists() && !file.delete()) {
            Logger.warn(LOG_TAG, "delete downloaded image cache failed: ${file.absolutePath}")
        }
    }

    /** Deletes a public file, logging a warning if deletion fails. */
    private fun deletePublicFile(file: File) {
        if (file.exists() && !file.delete()) {
            Logger.warn(LOG_TAG, "delete public image failed: ${file.absolutePath}")
        }
    }

    /** Detects MIME type by decoding image bounds. */
    private fun detectMimeType(context: Context, source: String, uri: Uri): String? {
        // inJustDecodeBounds reads only the header and allocates no pixels. An unrecognised format
        // or any exception yields null.
        return runCatching {
            BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { options ->
                (openImageStream(context, source, uri) ?: return@runCatching null)
                    .use { BitmapFactory.decodeStream(it, null, options) }
            }.outMimeType
        }.getOrNull()
    }

    /** Downloads an HTTP URL to a temporary file, then saves via the normal path. */
    private fun saveFromUrl(activity: Activity, source: String, callback: ShareCallback?) {
        // saveImageSafe finishes copying the bytes before it returns, so deleting the cache file
        // in finally does not cut the copy short. Only the legacy media scan completes later, and
        // it reads the public copy.
        var temporaryFile: File? = null
        try {
            val temporaryPath = downloadToCache(activity, source)
            val file = File(temporaryPath)
            temporaryFile = file
            saveImageSafe(activity, file.absolutePath, callback)
        } catch (throwable: Exception) {
            // saveImageSafe reports its own errors, so this catch covers download failures.
            notifyFailure(activity, callback, throwable.message ?: throwable.javaClass.simpleName)
        } finally {
            temporaryFile?.let(::deleteCachedFile)
        }
    }

    /** Downloads an HTTP URL to the app cache directory. */
    private fun downloadToCache(context: Context, source: String): String {
        var connection: HttpURLConnection? = null
        var completed = false
        var target: File? = null
        try {
            connection = URL(source).openConnection() as HttpURLConnection
            // Both timeouts apply to the connect and to each read, not to the whole download.
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = true
            connection.connect()
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IOException("download image failed: HTTP $responseCode")
            }
            // contentLengthLong is -1 when the server sends no length, which passes this check.
            // copyLimited then enforces the cap while streaming.
            if (connection.contentLengthLong > MAX_IMAGE_BYTES) {
                throw IOException("image exceeds ${MAX_IMAGE_BYTES / 1024L / 1024L} MiB limit")
            }
            val cacheDir = File(context.cacheDir, TEMP_DIR)
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw IOException("cannot create save image cache directory")
            }
            val extension = extensionForUrl(source)
            // The URL-based extension only names the cache file. saveImage decodes the bytes to
            // find the real type.
            val cacheFile = File(cacheDir, "save-${System.currentTimeMillis()}$extension")
            target = cacheFile
            connection.inputStream.use { input ->
                FileOutputStream(cacheFile).use { output ->
                    copyLimited(input, output, MAX_IMAGE_BYTES)
                }
            }
            // A successful response with an empty body is treated as failure.
            if (!cacheFile.isFile || cacheFile.length() <= 0L) {
                throw IOException("download image failed: empty file")
            }
            // On success the cache file is kept for the caller, and saveFromUrl deletes it
            // afterwards. Every failure path deletes it here.
            completed = true
            return cacheFile.absolutePath
        } finally {
            connection?.disconnect()
            if (!completed) target?.let(::deleteCachedFile)
        }
    }

    /**
     * Checks and requests storage permission if needed.
     * On Android 10+ (SDK 29+), no storage permission is needed.
     */
    private fun withStoragePermission(activity: Activity, callback: ShareCallback?, action: () -> Unit) {
        // Only SDK 28 and below needs storage permission. On SDK 29+, inserting through MediaStore
        // needs none.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            !PermissionHelper.areAllGranted(activity, PermissionGroups.storagePermissions())) {
            PermissionHelper.requestStoragePermissions(
                activity,
                object : PermissionCallback {
                    override fun onGranted() { action() }
                    override fun onDenied(deniedPermissions: List<String>) {
                        notifyFailure(activity, callback, "legacy storage permission denied")
                    }
                }
            )
            return
        }
        action()
    }

    /** Returns the public image album directory. */
    private fun publicAlbumDir(): File {
        // This path is also used on SDK 29+ to decide whether a local file is already in the
        // album.
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_SAVE_ALBUM_DIR)
    }

    /** Returns the file extension from a MIME type. */
    private fun extensionFromMime(mimeType: String): String? = when (mimeType) {
        "image/avif" -> "avif"
        "image/gif" -> "gif"
        "image/heic" -> "heic"
        "image/heif" -> "heif"
        "image/jpeg", "image/jpg" -> "jpg"
        "image/png" -> "png"
        "image/svg+xml" -> "svg"
        "image/webp" -> "webp"
        else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    }

    /**
     * Checks whether the MediaStore image is currently published.
     * Android 9 and below: checks _data location and non-zero size.
     */
    private fun isLegacyMediaImage(context: Context, uri: Uri): Boolean {
        return runCatching {
            val projection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE
            )
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use false
                val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))
                val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))
                // On the legacy check, the row's file path must lie inside the public album. Rows
                // that are empty or not images also return false.
                !path.isNullOrBlank() &&
                    size > 0L &&
                    normalizeImageMime(mimeType) != null &&
                    isWithinDirectory(File(path), publicAlbumDir())
            } ?: false
        }.onFailure { throwable ->
            Logger.warnWithThrowable(LOG_TAG, "query legacy MediaStore image failed: uri=$uri", throwable)
        }.getOrDefault(false)
    }

    /** Checks whether the source is a plain path or a file:// URI. */
    private fun isLocalPath(source: String): Boolean {
        val uri = Uri.parse(source)
        // A missing scheme, including relative paths, is treated as a local path.
        return uri.scheme.isNullOrEmpty() || uri.scheme == "file"
    }

    /** Checks whether the URI is a MediaStore image URI. */
    private fun isMediaStoreUri(context: Context, uri: Uri): Boolean {
        // Only MediaStore URIs can skip the copy. Other providers' content URIs always go through
        // saveImageSafe.
        if (uri.scheme != "content" || uri.authority != MediaStore.AUTHORITY) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isPublishedMediaImage(context, uri)
        } else {
            isLegacyMediaImage(context, uri)
        }
    }

    /**
     * Checks whether the MediaStore image is currently published.
     * Android 10+: checks relative_path, size, and is_pending.
     */
    private fun isPublishedMediaImage(context: Context, uri: Uri): Boolean {
        return runCatching {
            val projection = arrayOf(
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.IS_PENDING,
                MediaStore.Images.Media.MIME_TYPE
            )
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use false
                val relativePath = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
                )
                val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))
                val pending = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING))
                val mimeType = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
                )
                // Rows that are pending, empty, non-image or outside Pictures/WelneViaShare
                // return false, so they are copied instead of reported as saved.
                isPicturesAlbumPath(relativePath) &&
                    size > 0L &&
                    pending == 0 &&
                    normalizeImageMime(mimeType) != null
            } ?: false
        }.onFailure { throwable ->
            Logger.warnWithThrowable(LOG_TAG, "query MediaStore image failed: uri=$uri", throwable)
        }.getOrDefault(false)
    }

    /**
     * Entry point for a save image request.
     *
     * @return true if the request was consumed (always true).
     */
    fun handleRequest(activity: Activity, request: SaveImageRequest, callback: ShareCallback?): Boolean {
        // The method returns true even on failure. Failures are reported only through the
        // callback.
        try {
            val source = request.path
            // Only the empty string is rejected here. Blank strings continue to the save.
            if (source.isEmpty()) {
                notifyFailure(activity, callback, "imageSource is required")
                return true
            }
            // When permission must be requested, the save is submitted only after the grant. A
            // denial reports failure instead.
            withStoragePermission(activity, callback) { submitSave(source, activity, callback) }
        } catch (throwable: Exception) {
            Logger.warnWithThrowable(LOG_TAG, "save image failed", throwable)
            notifyFailure(activity, callback, throwable.message ?: throwable.javaClass.simpleName)
        }
        return true
    }
}
