package com.peldanor.sponic.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Single shadow layer (outer or inset)
 */
data class SponicaShadowLayer(
    val offsetYDp: Float,
    val blurRadiusDp: Float,
    val spreadRadiusDp: Float,
    val color: Color,
    val inset: Boolean
)
