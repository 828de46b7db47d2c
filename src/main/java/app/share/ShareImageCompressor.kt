/*
 * Keeps share images within a byte limit and a pixel-side limit. A file already inside the limit
 * is used as is. Otherwise its bounds are decoded, it is subsampled by a power of two, alpha is
 * flattened onto white, and it is scaled to the max side. It is then encoded as JPEG at falling
 * quality, shrinking by 0.75 between rounds. compressForShare returns bytes or null; constrainFile
 * writes those bytes to a uniquely named cache file and throws IOException where compressForShare
 * would return null.
 */
package app.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import log.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max

/**
 * 分享链路的图片压缩与大小约束。
 */
object ShareImageCompressor {

    private const val TAG = "ShareImageCompressor"

    /**
     * maxBytes is checked against both the file length and the encoded size; maxSide bounds width
     * and height separately, in pixels.
     */
    data class Limit(val maxBytes: Long, val maxSide: Int)

    /**
     * One byte under 5 MiB, so a file of exactly 5242880 bytes fails the check and 5242879 passes.
     */
    val DEFAULT = Limit(maxBytes = 5L * 1024 * 1024 - 1, maxSide = 2048)
    val STRICT = Limit(maxBytes = 200L * 1024, maxSide = 1280)

    fun compressForShare(source: File, limit: Limit): ByteArray? {
        /**
         * A missing path, a directory or an empty file all give null.
         */
        if (!source.isFile || source.length() <= 0L) return null
        if (isWithinLimit(source, limit)) {
            // Returns the original bytes without re-encoding, so the data may be in any format the
            // file already uses.
            return source.readBytes()
        }
        return compressToLimit(source, limit)
    }

    /**
     * 保证返回文件满足 [limit]；超限时压缩写入 [cacheDir]。
     *
     * @param cacheDir 压缩结果的输出目录
     */
    @Throws(IOException::class)
    fun constrainFile(source: File, cacheDir: File, limit: Limit): File {
        if (!source.isFile || source.length() <= 0L) {
            throw IOException("分享图片为空")
        }
        // An in-limit source is returned as the same File, and nothing is written to cacheDir.
        if (isWithinLimit(source, limit)) return source

        // compressForShare repeats the limit check; null here covers both an undecodable image and
        // one still too large after every round.
        val bytes = compressForShare(source, limit)
            ?: throw IOException("分享图片压缩后仍超过大小限制")
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw IOException("无法创建分享缓存目录")
        }
        // The random UUID name keeps concurrent calls from overwriting each other's output.
        val output = File(cacheDir, "share-compressed-${UUID.randomUUID()}.jpg")
        try {
            output.outputStream().use { it.write(bytes) }
            if (!output.isFile || output.length() <= 0L) {
                throw IOException("分享图片压缩结果为空")
            }
            Logger.debugWithTag(
                TAG,
                "constrainFile: ${source.name} ${source.length()}B -> ${output.name} " +
                    "${output.length()}B, limit=${limit.maxBytes}B/${limit.maxSide}px"
            )
            return output
        } catch (throwable: Throwable) {
            // Any failure after the file is created, including the empty-result IOException,
            // deletes the partial output before rethrowing.
            output.delete()
            throw throwable
        }
    }

    private fun isWithinLimit(file: File, limit: Limit): Boolean {
        if (file.length() > limit.maxBytes) return false
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // Once under maxBytes, a file whose bounds cannot be decoded counts as within the limit,
        // so it passes through unchanged.
        if (options.outWidth <= 0 || options.outHeight <= 0) return true
        return options.outWidth <= limit.maxSide && options.outHeight <= limit.maxSide
    }

    private fun compressToLimit(file: File, limit: Limit): ByteArray? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // This return leaves compressToLimit itself, because runCatching takes an inline lambda.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val options = BitmapFactory.Options().apply {
            // The power-of-two factor can leave the image well below maxSide, in which case
            // scaleToMaxSide does nothing.
            inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, limit.maxSide)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
        compressBitmapToLimit(bitmap, limit)
    }.onFailure {
        Logger.warnWithThrowable(TAG, "compressToLimit failed: ${file.absolutePath}", it)
    }.getOrNull()

    /**
     * Doubles until both sides fit. For 5000x3000 with maxSide 2048: 1 gives 5000, 2 gives
     * 2500x1500, and 4 gives 1250x750, so the result is 4.
     */
    private fun calculateSampleSize(width: Int, height: Int, maxSide: Int): Int {
        var sampleSize = 1
        while (width / sampleSize > maxSide || height / sampleSize > maxSide) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun compressBitmapToLimit(bitmap: Bitmap, limit: Limit): ByteArray? {
        // The decoded bitmap is passed on here; from this point it is recycled by flattenAlpha, by
        // scaleToMaxSide or by the finally block.
        var current = scaleToMaxSide(flattenAlpha(bitmap), limit.maxSide)
        try {
            // Six rounds, each trying qualities 90, 80, 70, 60 and 50. Scaling happens only after
            // rounds 0 to 4, so the last round works at about 0.75^5 ≈ 0.24 of the starting side.
            for (attempt in 0..5) {
                var quality = 90
                while (quality >= 50) {
                    val bytes = ByteArrayOutputStream().use { stream ->
                        if (current.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                            // A false return from compress gives an empty array, which the size
                            // check below treats as a miss at this quality.
                            stream.toByteArray()
                        } else ByteArray(0)
                    }
                    if (bytes.isNotEmpty() && bytes.size <= limit.maxBytes) {
                        Logger.debugWithTag(
                            TAG,
                            "compressed jpeg: attempt=$attempt, ${current.width}x${current.height}, " +
                                "quality=$quality, bytes=${bytes.size}, limit=${limit.maxBytes}"
                        )
                        return bytes
                    }
                    quality -= 10
                }
                // No scaling follows the last round, since nothing would encode the result.
                if (attempt == 5) break
                val scaled = Bitmap.createScaledBitmap(
                    current,
                    max(1, (current.width * 0.75f).toInt()),
                    max(1, (current.height * 0.75f).toInt()),
                    true
                )
                // createScaledBitmap can return the same instance, for example a 1x1 image where
                // max(1, 0) keeps 1, so the check keeps the bitmap still in use from being
                // recycled.
                if (scaled != current) current.recycle()
                current = scaled
            }
            Logger.warn(TAG, "compressed image still exceeds limit=${limit.maxBytes}")
            return null
        } finally {
            // Runs on every exit; a returned array has already been copied out of the bitmap.
            if (!current.isRecycled) current.recycle()
        }
    }

    private fun scaleToMaxSide(bitmap: Bitmap, maxSide: Int): Bitmap {
        val currentMax = max(bitmap.width, bitmap.height)
        if (currentMax <= maxSide) return bitmap
        // For example, 3000x1500 with maxSide 1280 gives scale ≈ 0.4267, so the result is
        // 1280x640.
        val scale = maxSide / currentMax.toFloat()
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * scale).toInt()),
            max(1, (bitmap.height * scale).toInt()),
            true
        )
        if (scaled != bitmap) bitmap.recycle()
        return scaled
    }

    private fun flattenAlpha(bitmap: Bitmap): Bitmap {
        if (!bitmap.hasAlpha()) return bitmap
        // RGB_565 has no alpha channel, so transparent areas end up as the white fill. It also
        // uses half the memory of ARGB_8888, at a lower color depth.
        return Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.RGB_565).apply {
            val canvas = Canvas(this)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            // The source is recycled once it is drawn, so callers must use only the returned
            // bitmap.
            bitmap.recycle()
        }
    }
}
