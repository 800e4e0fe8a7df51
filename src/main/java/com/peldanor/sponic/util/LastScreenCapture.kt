/*
 * Judges whether captured last-screen JPEG frames show real content, and picks one among candidate
 * frames. isUsableLastScreenJpeg first rejects tiny byte arrays. qualityMetrics then decodes a
 * heavily subsampled copy, and luminanceVariance samples an 8x8 grid of its pixels, so a
 * near-uniform frame such as a blank screen falls below the variance threshold. The selection
 * functions take the check as a parameter and fall back to the first non-null frame when none
 * passes.
 */
package com.peldanor.sponic.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max

/** Checks and chooses the last-screen JPEG captures. */
object LastScreenCapture {
    /** Smallest JPEG size in bytes that is considered usable. */
    const val MIN_USABLE_JPEG_BYTES = 2048

    /** Luminance variance below this suggests a blank or mostly uniform image. */
    const val MIN_USABLE_LUMINANCE_VARIANCE = 18.0

    /**
     * Width and height are those of the subsampled decode, not of the original image.
     */
    data class QualityMetrics(
        val byteCount: Int,
        val width: Int,
        val height: Int,
        val luminanceVariance: Double,
    )

    /**
     * A frame is unusable when it is null, under MIN_USABLE_JPEG_BYTES, undecodable, under 8 px on
     * a side after subsampling, or below MIN_USABLE_LUMINANCE_VARIANCE.
     */
    fun isUsableLastScreenJpeg(data: ByteArray?): Boolean {
        if (data == null || data.size < MIN_USABLE_JPEG_BYTES) return false
        val metrics = qualityMetrics(data) ?: return false
        return metrics.width >= 8 &&
            metrics.height >= 8 &&
            metrics.luminanceVariance >= MIN_USABLE_LUMINANCE_VARIANCE
    }

    /**
     * Prefer the [early] frame when it is usable, then the [later] one; if neither is usable,
     * return [early] when present, otherwise [later].
     */
    fun preferEarlyCapture(
        early: ByteArray?,
        later: ByteArray?,
        isUsable: (ByteArray?) -> Boolean = ::isUsableLastScreenJpeg,
    ): ByteArray? = when {
        isUsable(early) -> early
        isUsable(later) -> later
        else -> early ?: later
    }

    /**
     * Return the first usable frame of [primary], [retry] and [tapTime]; if none is usable,
     * return the first one that is present.
     */
    fun selectLastScreen(
        primary: ByteArray?,
        retry: ByteArray?,
        tapTime: ByteArray?,
        isUsable: (ByteArray?) -> Boolean = ::isUsableLastScreenJpeg,
    ): ByteArray? = when {
        // Argument order sets priority: a usable primary frame wins even when retry or tapTime are
        // also usable.
        isUsable(primary) -> primary
        isUsable(retry) -> retry
        isUsable(tapTime) -> tapTime
        else -> primary ?: retry ?: tapTime
    }

    /**
     * Returns null when the bounds pass finds no valid dimensions or the sampled decode fails; the
     * decoded bitmap is recycled before returning.
     */
    fun qualityMetrics(data: ByteArray): QualityMetrics? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val longEdge = max(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Doubles the sample size until the long edge is at most 48 px; 2400 px gives sample 64
        // and about 37 px, so only a tiny bitmap is held in memory.
        while (longEdge / sample > 48) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = BitmapFactory.decodeByteArray(data, 0, data.size, opts) ?: return null
        return try {
            QualityMetrics(
                byteCount = data.size,
                width = bmp.width,
                height = bmp.height,
                luminanceVariance = luminanceVariance(bmp),
            )
        } finally {
            if (!bmp.isRecycled) bmp.recycle()
        }
    }

    /**
     * Returns the population variance of luminance over 64 evenly spaced samples, accumulated as
     * running sums in one pass; an empty bitmap yields 0.
     */
    fun luminanceVariance(bitmap: Bitmap): Double {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return 0.0
        val steps = 8
        var sum = 0.0
        var sumSq = 0.0
        var count = 0.0
        for (gy in 0 until steps) {
            // Integer spacing spreads the 8 rows from 0 to h-1 inclusive; h = 37 gives y = 0, 5,
            // 10, 15, 20, 25, 30, 36, and bitmaps under 8 px tall sample some rows more than once.
            val y = (gy * (h - 1) / max(steps - 1, 1)).coerceIn(0, h - 1)
            for (gx in 0 until steps) {
                val x = (gx * (w - 1) / max(steps - 1, 1)).coerceIn(0, w - 1)
                val c = bitmap.getPixel(x, y)
                val r = (c shr 16 and 0xFF).toDouble()
                val g = (c shr 8 and 0xFF).toDouble()
                val b = (c and 0xFF).toDouble()
                // Rec. 601 luma weights on the red, green and blue bytes; the alpha byte is
                // ignored.
                val lum = 0.299 * r + 0.587 * g + 0.114 * b
                sum += lum
                sumSq += lum * lum
                count += 1.0
            }
        }
        if (count <= 1.0) return 0.0
        val mean = sum / count
        // Mean of squares minus square of mean; clamped at 0 because floating rounding can push a
        // uniform image slightly negative.
        return (sumSq / count - mean * mean).coerceAtLeast(0.0)
    }
}
