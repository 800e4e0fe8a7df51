/*
 * Renders the confirm label for cancelling an event, with its text taken from the copy map.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.SponicaBusyText

/**
 * The RowScope receiver means this label can only be placed inside a Row's content.
 */
@Composable
internal fun RowScope.CancelEventConfirmLabel(c: Map<String, String>) {
    // The copy key and its English fallback are given together here at the call to copyText.
    SponicaBusyText(
        text = copyText(
            c,
            "mobile.invitations.cancel_event_confirm.action",
            fallback = "Yes, cancel the event",
        ),
    )
}
