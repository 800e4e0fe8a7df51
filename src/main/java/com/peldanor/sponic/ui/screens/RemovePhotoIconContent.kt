/*
 * Draws a close icon whose accessibility description is resolved from copyStrings through t. The
 * key and an English default are given as arguments.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Close icon for removing the pending photo attachment.
internal class RemovePhotoIconContent(
    private val copyStrings: Map<String, String>
) {
    @Composable
    operator fun invoke() {
        // contentDescription lets screen readers announce the icon, since it has no visible text
        // of its own.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = t(copyStrings, "mobile.messages.attach_remove", "Remove photo"),
        )
    }
}
