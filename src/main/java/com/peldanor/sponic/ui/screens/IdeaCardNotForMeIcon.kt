/*
 * Draws an idea card's thumbs-down icon. When dismissed is true it is filled and tinted with the
 * error color; otherwise it is outlined in onSurface. Unlike the favorite icon, its content
 * description stays notForMeLabel in both states.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun IdeaCardNotForMeIcon(
    dismissed: Boolean,
    notForMeLabel: String
) {
    Icon(
        if (dismissed) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown,
        contentDescription = notForMeLabel,
        tint = if (dismissed) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurface
    )
}
