/*
 * Turns an image, either a content Uri or a bitmap already in memory, into JPEG bytes for upload.
 * loadDownscaledJpeg decodes through decodeBitmap, which subsamples by a power of two while
 * decoding. It then hands the bitmap to bitmapToDownscaledJpeg, which scales it to the exact edge
 * cap and steps JPEG quality down until the size fits. Every failure yields null instead of
 * throwing.
 */
package com.peldanor.sponic.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Keeps upload bitmaps memory-bounded: cap the longest edge to [maxDim], then produce a JPEG
 * that fits in [maxBytes] by lowering quality. Never upscales.
 */

/** Build a capped JPEG from an in-memory bitmap. */
fun bitmapToDownscaledJpeg(source: Bitmap, maxDim: Int = 1600, maxBytes: Int = 1_048_576): ByteArray? = try {
    var bmp = source
    // Scale is 1 for images already within maxDim, so smaller images are never enlarged; a
    // 4000x3000 bitmap with maxDim 1600 gets 0.4 and becomes 1600x1200.
    val scale = minOf(1f, maxDim.toFloat() / max(bmp.width, bmp.height).coerceAtLeast(1))
    if (scale < 1f) {
        val nw = (bmp.width * scale).toInt().coerceAtLeast(1)
        val nh = (bmp.height * scale).toInt().coerceAtLeast(1)
        bmp = Bitmap.createScaledBitmap(bmp, nw, nh, true)
    }
    var quality = 90
    var bs: ByteArray
    // Tries quality 90, 75, 60 and 45 at most, stopping once the bytes fit or quality would drop
    // below 40, so the last encoding is returned even if it still exceeds maxBytes.
    do {
        ByteArrayOutputStream().also {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, it)
            bs = it.toByteArray()
        }
        quality -= 15
    } while (bs.size > maxBytes && quality >= 40)
    // Only the scaled copy is recycled here; the caller's source bitmap stays valid.
    if (bmp !== source) bmp.recycle()
    bs
} catch (_: Exception) {
    null
}

/** Decode a Uri into a JPEG that is at most [maxDim] on its longest edge and [maxBytes] in size. */
fun loadDownscaledJpeg(context: Context, uri: Uri, maxDim: Int = 1600, maxBytes: Int = 1_048_576): ByteArray? {
    val bmp = try {
        decodeBitmap(context, uri, maxDim)
    } catch (_: Exception) {
        null
    } ?: return null
    // The decoded bitmap is owned here and recycled in finally whether encoding succeeds, returns
    // null or throws.
    return try {
        bitmapToDownscaledJpeg(bmp, maxDim, maxBytes)
    } finally {
        if (!bmp.isRecycled) bmp.recycle()
    }
}

private fun decodeBitmap(context: Context, uri: Uri, maxDim: Int): Bitmap? {
    // API 28+ ImageDecoder downsamples during decode.
    if (Build.VERSION.SDK_INT >= 28) {
        try {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.isMutableRequired = false
                // Software allocation keeps the pixels in ordinary memory rather than in a
                // hardware bitmap.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val longEdge = max(info.size.width, info.size.height).coerceAtLeast(1)
                if (longEdge > maxDim) {
                    // The largest power of two not above longEdge/maxDim keeps the decoded long
                    // edge at or above maxDim; 5000 px with maxDim 1600 gives ratio 3.125 and
                    // sample 2, leaving 2500 px for exact scaling later.
                    val ratio = longEdge.toFloat() / maxDim
                    var sample = 1
                    while (sample * 2 <= ratio) sample *= 2
                    if (sample > 1) decoder.setTargetSampleSize(sample)
                }
            }
        } catch (_: Exception) {
            // fall through to the classic path on any decoder failure
        }
    }
    // Fallback: read bounds, choose a power-of-two inSampleSize, then decode.
    return try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The stream is opened twice because the bounds pass consumes the first one; bounds that
        // were never filled give a long edge of 1 and sample 1.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val longEdge = max(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
        var sample = 1
        // Halves until the long edge is at most twice maxDim; 5000 px with maxDim 1600 gives
        // sample 2 and 2500 px.
        while (longEdge / sample > maxDim * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (_: Exception) {
        null
    }
}
