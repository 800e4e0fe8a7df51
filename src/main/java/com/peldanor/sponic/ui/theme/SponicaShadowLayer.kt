package com.peldanor.sponic.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Single shadow layer (outer or inset)
 */
data class SponicaShadowLayer(
    val offsetYDp: Float,
    val blurDp: Float,
    val spreadDp: Float,
    val color: Color,
    val inset: Boolean
)
