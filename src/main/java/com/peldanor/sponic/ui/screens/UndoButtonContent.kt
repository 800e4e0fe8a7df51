/*
 * Builds the content of an undo control. It shows a small spinner while an undo is busy and the
 * undo icon otherwise, then a spacer and a one-line label.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
internal fun UndoButtonContent(
    undoBusy: Boolean,
    copyStrings: Map<String, String>,
) {
    // The spinner and the icon take the same leading slot, so the spacer and label keep their
    // position in both states.
    if (undoBusy) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        // No content description is set because the Text that follows supplies the visible label.
        Icon(imageVector = Icons.Default.Undo, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    Spacer(Modifier.width(SponicaSpacing.step2))
    // With one line and an ellipsis, a long label is cut off instead of wrapping and making the
    // control taller.
    Text(text = t(copyStrings, "mobile.invitation_assist.undo_button", "Undo last change"), overflow = TextOverflow.Ellipsis, maxLines = 1)
}
