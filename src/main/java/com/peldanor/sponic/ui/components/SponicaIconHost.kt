/*
 * Draws an app icon named by a string id, so text fields and menus can ask for an icon by the same
 * id the design uses. Each id maps to one Material icon drawn through SponicaIcon; an id with no
 * mapping draws nothing.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.peldanor.sponic.ui.theme.SponicaIcon

/** Material icon for a design icon id, or null for an unknown id. */
internal fun sponicaIconFor(iconId: String): ImageVector? = when (iconId) {
    "menu-dots" -> Icons.Filled.MoreHoriz
    else -> null
}

/** The icon is decorative, so it has no content description; the size and tint are SponicaIcon's. */
@Composable
fun SponicaIconHost(iconId: String) {
    val icon = sponicaIconFor(iconId) ?: return
    SponicaIcon(imageVector = icon, contentDescription = null)
}
