/*
 * Lays out the content of the typed-mode button in the mode picker: a keyboard icon, a spacer,
 * then the "Type" text. The RowScope receiver means it can only be called inside a Row, which
 * places the three children side by side.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Label of the mode picker's typed-mode button: keyboard icon and "Type" text. */
@Composable
internal fun RowScope.InvitationsScreenModeTypeLabel(
    copyStrings: Map<String, String>,
) {
    // The icon has a null content description because the text next to it already says what it
    // means. Its fixed 18.dp size keeps it in proportion to one line of label text.
    Icon(Icons.Filled.Keyboard, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(SponicaSpacing.step2))
    // copyText looks up the key in copyStrings and is given "Type" as its fallback. The
    // single-line ellipsis stops a long translation from wrapping inside the button.
    Text(
        copyText(
            strings = copyStrings,
            key = "mobile.invitations.mode.type",
            fallback = "Type",
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
