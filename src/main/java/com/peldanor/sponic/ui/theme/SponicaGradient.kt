/*
 * Maps a CSS-style angle and color stops onto a Compose linear brush sized to a given box. brush
 * centres the gradient line on the box, points it along the angle and stretches it so its ends
 * reach the box's far corners. A box with zero or negative width or height falls back to Compose's
 * default start and end.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Utility for mapping CSS-style “linear-gradient(Angle, color…)”
 * directly onto a Compose Brush.
 *
 * NOTE:
 *   – Angles are measured clock-wise from 12 o’ clock (CSS default).
 *   – For an empty size the default linear gradient is returned.
 */
data class SponicaGradient(
    val angleDeg: Float,
    val stops: List<Pair<Float, Color>>
) {
    fun brush(size: Size): Brush {
        if (size.width <= 0f || size.height <= 0f) {
            return Brush.linearGradient(*stops.toTypedArray())
        }

        val angleRad = Math.toRadians(angleDeg.toDouble())

        // Unit vector pointing in gradient direction
        val dx = sin(angleRad).toFloat()
        // Screen y grows downward, so negating cosine makes 0° point up and 90° point right (dx =
        // 1, dy ≈ 0).
        val dy = -cos(angleRad).toFloat()

        // Length of the gradient line so that it covers the whole box
        val span = abs(size.width * dx) + abs(size.height * dy)

        val center = Offset(size.width / 2f, size.height / 2f)
        // Half of the gradient line. For example, a 200×100 box at 90° gives span 200 and half
        // (100, 0), so the line runs from (0, 50) to (200, 50).
        val half = Offset(dx * span / 2f, dy * span / 2f)

        return Brush.linearGradient(
            *stops.toTypedArray(),
            start = center - half,
            end = center + half
        )
    }
}
