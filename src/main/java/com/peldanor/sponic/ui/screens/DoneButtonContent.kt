/*
 * Supplies the row content for a done button: a stop icon, a spacing gap, then a one-line label.
 * Being a RowScope content function, an instance can be passed straight to a button as its
 * content.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.peldanor.sponic.ui.theme.SponicaSpacing

private class DoneButtonContent(
    private val copyStrings: Map<String, String>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // The icon has no content description, so accessibility services rely on the text label
        // beside it.
        Icon(Icons.Default.Stop, contentDescription = null)
        Spacer(modifier = Modifier.width(SponicaSpacing.step2))
        // The label is resolved by the done_button key with "Done" as the fallback, fixed at 16 sp
        // and cut with an ellipsis to one line.
        Text(
            text = t(copyStrings, "mobile.invitation_assist.done_button", "Done"),
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
