/*
 * Supplies the composable text shown as the label of the show-more button, looked up in the copy
 * strings.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.SponicaBusyText

/** Label content of the "Show more" button. */
internal class InvitationsScreenShowMoreLabel(
    private val copyStrings: Map<String, String>,
) {
    /**
     * The RowScope arrives as a plain argument, so the caller invokes this from inside a
     * row-scoped content lambda.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        SponicaBusyText(
            copyText(copyStrings, "mobile.invitations.show_more", fallback = "Show more"),
        )
    }
}
