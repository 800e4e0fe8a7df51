/*
 * Renders the one-line label for the button confirming that the viewer stops co-hosting. The text
 * comes from the copy map, with an English fallback.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.SponicaBusyText

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
private fun RowScope.LeaveCohostConfirmLabel(
    copyStrings: Map<String, String>,
) {
    // Long translations are cut to one line with an ellipsis.
    SponicaBusyText(
        copyText(copyStrings, "mobile.invitations.leave_cohost.confirm",
            fallback = "Yes, stop co-hosting"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
