/*
 * Draws one view-mode button for the ideas toolbar, tinted to show whether that mode is selected.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import com.peldanor.sponic.model.copyText

@Composable
private fun IdeasToolbarRowButton(
    full: Boolean,
    onFullView: () -> Unit,
    onCompactView: () -> Unit,
    icon: ImageVector,
    copyStrings: Map<String, String>,
    key: String,
    selected: Boolean
) {
    // full picks both the click handler and the fallback text, so one function serves both
    // buttons: true calls onFullView with "Full", false calls onCompactView with "Compact".
    IconButton(onClick = if (full) onFullView else onCompactView) {
        // selected only changes the tint, onPrimaryContainer versus onSurfaceVariant, and is
        // separate from full.
        Icon(
            icon,
            contentDescription = copyText(
                copyStrings,
                key,
                fallback = if (full) "Full" else "Compact"
            ),
            tint = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
