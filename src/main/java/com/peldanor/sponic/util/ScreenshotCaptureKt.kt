/*
 * Takes a screenshot of an activity's window and turns it into JPEG bytes. captureWindowJpeg
 * measures the decor view on the main thread and gets a full-size bitmap from pixelCopyBitmap,
 * which tries PixelCopy first and falls back to drawing the view. It then passes that bitmap,
 * maxDim and maxBytes to bitmapToDownscaledJpeg on the IO dispatcher. Failures return null instead
 * of throwing.
 */
package com.peldanor.sponic.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Captures the activity window into a downscaled JPEG.
 */
suspend fun captureWindowJpeg(
    activity: Activity,
    maxDim: Int = 1600,
    maxBytes: Int = 1_048_576
): ByteArray? = withContext(Dispatchers.Main) {
    val window = activity.window ?: return@withContext null
    val view = window.decorView
    val width = view.width
    val height = view.height
    // A view that has not been laid out reports zero size, and Bitmap.createBitmap throws on zero
    // dimensions.
    if (width <= 0 || height <= 0) return@withContext null
    val src = try { pixelCopyBitmap(window, view, width, height) } catch (_: Exception) { null } ?: return@withContext null

                                                                withContext(Dispatchers.IO) {
                                                                    try {
                                                                        bitmapToDownscaledJpeg(src, maxDim, maxBytes)
                                                                    } finally {
                                                                        // The finally block frees the full-size copy whether
                                                                        // encoding returns or throws.
                                                                        if (!src.isRecycled) src.recycle()
                                                                    }
                                                                }
}

/* ---------- internals ---------- */

private suspend fun pixelCopyBitmap(window: Window, view: View, width: Int, height: Int): Bitmap? =
    suspendCancellableCoroutine { cont ->
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // PixelCopy runs its callback on this main-looper handler, so the fallback view.draw also
        // runs on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        try {
            PixelCopy.request(window, bmp,
                { result ->
                    if (cont.isActive) {
                        if (result == PixelCopy.SUCCESS) cont.resume(bmp)
                        else {
                            // After a failed copy, the unused bitmap is freed before a second one
                            // is drawn.
                            if (!bmp.isRecycled) bmp.recycle()
                            cont.resume(drawViewBitmap(view, width, height))
                        }
                    } else if (!bmp.isRecycled) bmp.recycle()
                }, handler)
        } catch (_: Exception) {
            if (!bmp.isRecycled) bmp.recycle()
            if (cont.isActive) cont.resume(drawViewBitmap(view, width, height))
        }
        // The isRecycled checks stop a double recycle if cancellation and the callback both run.
        cont.invokeOnCancellation { if (!bmp.isRecycled) bmp.recycle() }
    }

/**
 * If allocation or drawing throws, this returns null.
 */
private fun drawViewBitmap(view: View, width: Int, height: Int): Bitmap? = try {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    bmp
} catch (_: Exception) { null }
