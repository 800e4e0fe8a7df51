/*
 * Draws the share icon alone, without a text label, so it always carries a content description.
 * That description is the caller's string when given, otherwise the same copy key and fallback
 * used by the card's share button.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.peldanor.sponic.model.copyText

@Composable
private fun ShareIcon(
    shareContentDescription: String?,
    copyStrings: Map<String, String>,
) {
    Icon(
        Icons.Filled.Share,
        contentDescription = shareContentDescription ?: copyText(
            copyStrings,
            "mobile.invitations.external.share",
            fallback = "Share invitation",
        ),
    )
}
