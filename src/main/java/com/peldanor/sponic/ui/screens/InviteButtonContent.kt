/*
 * Draws the inside of an invite button: a person-add icon, a 6 dp gap and a one-line label. The
 * class implements the RowScope receiver function type, so an instance can be passed directly as a
 * button's content.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class InviteButtonContent(
    private val inviteLabel: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The icon has a null contentDescription, so accessibility services announce only the
        // label text.
        Icon(
            Icons.Filled.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        // The label stays on one line and ends in an ellipsis when the button is too narrow.
        Text(
            inviteLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
