package com.peldanor.sponic.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.peldanor.sponic.util.loadDownscaledJpeg

/** Loads the picked image as downscaled JPEG bytes (null if it cannot be read). */
internal suspend fun loadPickedMediaBytes(context: Context, ref: Uri): ByteArray? =
    loadDownscaledJpeg(context, ref)

/** Decodes the picked image bytes into a preview bitmap (null if decoding fails). */
internal suspend fun decodePickedMediaPreview(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

/**
 * Decodes the image at this Uri for a report upload, its longest edge capped at [maxEdgePx]
 * (null if it cannot be read).
 */
internal fun Uri.decodeBitmapForUpload(context: Context, maxEdgePx: Int): Bitmap? =
    loadDownscaledJpeg(context, this, maxEdgePx)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
