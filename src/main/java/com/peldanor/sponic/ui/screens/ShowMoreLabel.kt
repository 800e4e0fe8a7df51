/*
 * Renders the Show more button's label through SponicaBusyText, using the copy table text.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.SponicaBusyText

/** Label for the Show more button. */
@Composable
fun RowScope.ShowMoreLabel(copyStrings: Map<String, String>) {
    // As a RowScope extension, this can only be called inside a Row-scoped content block, such as
    // a button's content.
    SponicaBusyText(
        copyText(copyStrings, "mobile.invitations.show_more", fallback = "Show more")
    )
}
