package com.peldanor.sponic.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One layer of the aurora wash.
 */
data class SponicaWashStop(val sizeX: Float, val sizeY: Float, val centerX: Float, val centerY: Float, val color: Color, val fadeAt: Float)
