/*
 * Maps each header density to a title scale, brand mark and spacer; the tighter densities shrink
 * titles and use the app icon.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal enum class HeaderDensity(
    val titleScale: Float,
    val brandMark: HeaderBrandMark,
    val brandMarkSpacer: Dp,
) {
    Standard(1f, HeaderBrandMark.Wordmark, 10.dp),
    Compact(0.9f, HeaderBrandMark.AppIcon, 8.dp),
    Condensed(0.8f, HeaderBrandMark.AppIcon, 8.dp),
}
