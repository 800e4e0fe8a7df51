/*
 * Supplies the row content lambda for the proposal apply button, drawing its label with
 * SponicaBusyText.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.SponicaBusyText

/**
 * The label is looked up under mobile.invitations.proposal.apply in copyStrings, with "Apply" as
 * the fallback. maxLines 1 with ellipsis keeps a long translation to one truncated line.
 */
internal fun applyButtonLabel(copyStrings: Map<String, String>): @Composable RowScope.() -> Unit = {
    SponicaBusyText(
        copyText(copyStrings, "mobile.invitations.proposal.apply", fallback = "Apply"),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
