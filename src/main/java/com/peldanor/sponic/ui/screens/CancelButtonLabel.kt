/*
 * Draws the cancel-invitation button's caption as one line of text, using localized copy.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.SponicaBusyText

@Composable
fun RowScope.CancelButtonLabel(copyStrings: Map<String, String>) {
    // The caption comes from copyStrings by key, with an English fallback. One line with an
    // ellipsis stops long translations from wrapping.
    SponicaBusyText(
        text = copyText(
            copyStrings,
            "mobile.invitations.host_cancel.cancel",
            fallback = "Cancel the invitation",
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
