/*
 * Draws the one-line label of the cohost send-invite button, localized through copyStrings with an
 * English fallback.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.SponicaBusyText

/**
 * As a RowScope extension, it can only be placed inside Row-scoped content such as a button's
 * body.
 */
@Composable
internal fun RowScope.CohostSendInviteLabel(copyStrings: Map<String, String>) {
    // One line with an ellipsis stops long translations from wrapping the button.
    SponicaBusyText(
        copyText(
            copyStrings,
            "mobile.invitations.cohost.send_invite",
            fallback = "Send invite",
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
