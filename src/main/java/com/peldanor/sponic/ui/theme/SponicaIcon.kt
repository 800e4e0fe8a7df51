/*
 * Draws a Material 3 icon at a fixed square size, 24 dp unless given, tinted with the surrounding
 * content color by default.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * Convenience wrapper: default size = [SponicaIconSize.Base], default tint = [LocalContentColor].
 */
@Composable
fun SponicaIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = SponicaIconSize.Base,
    tint: Color = LocalContentColor.current
) {
    // The size is chained after the caller's modifier, so a size the caller already set in
    // modifier constrains this one.
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        tint = tint,
        modifier = modifier.size(size)
    )
}
