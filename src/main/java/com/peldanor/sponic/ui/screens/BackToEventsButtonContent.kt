/*
 * Row content for a back-to-events button, a single one-line text label.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class BackToEventsButtonContent(
    private val copyStrings: Map<String, String>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // The label is taken from the copy map by key, with a fixed English fallback, and is
        // ellipsized if it overflows.
        Text(
            text = t(copyStrings, "mobile.invitation_assist.back_to_events", "Go back to events page"),
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
