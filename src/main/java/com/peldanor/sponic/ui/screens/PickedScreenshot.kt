package com.peldanor.sponic.ui.screens

import android.graphics.Bitmap

/** A picked screenshot: [jpeg] holds the encoded image, [preview] is the bitmap drawn in the chip,
 *  and [id] identifies this one among the picked screenshots. */
internal data class PickedScreenshot(
    val id: Long,
    val jpeg: ByteArray,
    val preview: Bitmap?,
)
