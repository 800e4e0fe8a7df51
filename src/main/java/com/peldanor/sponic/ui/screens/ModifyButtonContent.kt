/*
 * Draws the inside of a modify button: an edit icon, a 6 dp gap and a one-line label. The label
 * text depends on the busy flag. As a RowScope receiver function value, an instance can be handed
 * straight to a button as its content.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class ModifyButtonContent(
    private val busy: Boolean,
    private val fernThinkingLabel: String,
    private val modifyLabel: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // A null contentDescription leaves the visible label as the only text accessibility
        // services announce.
        Icon(
            Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        // While busy, fernThinkingLabel replaces modifyLabel. The icon and layout stay the same,
        // and a long label is cut with an ellipsis.
        Text(
            text = if (busy) fernThinkingLabel else modifyLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
