/*
 * Renders an upward arrow in the muted onSurfaceVariant tint as a collapse indicator. Its
 * accessibility description comes from copyStrings under the collapse key, with the fallback text
 * Collapse.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.peldanor.sponic.model.copyText

@Composable
private fun CollapseIcon(copyStrings: Map<String, String>) {
    Icon(
        Icons.Filled.KeyboardArrowUp,
        contentDescription = copyText(
            copyStrings,
            "mobile.invitations.matches.collapse",
            fallback = "Collapse",
        ),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
