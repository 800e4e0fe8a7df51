/*
 * Decides whether an attachment URL may open in the viewer, and keeps pinch and double-tap zoom
 * between 1x and 4x.
 */
package com.peldanor.sponic.ui.screens

object MessageAttachmentViewerPolicy {
    const val MIN_ZOOM = 1.0f
    const val MAX_ZOOM = 4.0f
    const val DOUBLE_TAP_ZOOM = 2.0f

    fun canOpen(url: String?): Boolean {
        val trimmed = url?.trim().orEmpty()
        if (trimmed.isEmpty()) return false
        return trimmed.startsWith("https://", ignoreCase = true) || trimmed.startsWith("http://", ignoreCase = true)
    }

    fun clampZoom(scale: Float, min: Float = MIN_ZOOM, max: Float = MAX_ZOOM): Float {
        // NaN and infinite scales fall back to min rather than reaching coerceIn.
        if (scale.isNaN() || scale.isInfinite()) return min
        return scale.coerceIn(min, max)
    }

    fun nextZoom(current: Float, min: Float = MIN_ZOOM, max: Float = MAX_ZOOM, step: Float = DOUBLE_TAP_ZOOM): Float {
        val clamped = clampZoom(current, min, max)
        // Double tap toggles: within 0.01 of min it goes to step (2.0 by default), and otherwise
        // back to min, so 3.2 gives 1.0.
        return if (clamped <= min + 0.01f) clampZoom(step, min, max) else min
    }
}
