/*
 * Holds the icon and label shown together on one more-info tile.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

private data class MoreInfoTile(
    val icon: ImageVector,
    val label: String,
)
