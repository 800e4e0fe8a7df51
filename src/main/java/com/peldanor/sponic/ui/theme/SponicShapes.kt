package com.peldanor.sponic.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shape system. Corner radii come from the runtime brand shape tokens, with
 * built-in defaults when no brand shape is available.
 */
object SponicShapes {
    /** Control buttons: corner radius is the brand `controlRadius`, default 10. */
    val button get() = RoundedCornerShape((RuntimeBrandColors.shape?.controlRadius ?: 10).dp)
}
