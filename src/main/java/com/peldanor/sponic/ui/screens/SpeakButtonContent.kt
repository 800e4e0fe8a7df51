/*
 * Lays out the inner row of the Speak button: a fixed-size icon, a gap taken from the theme's
 * spacing, then a label looked up in copyStrings. It is an extension on RowScope, so it can only
 * be called inside Row-based content such as a Material3 button's content lambda.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Content of the Speak button: a microphone icon followed by a single-line,
 * ellipsized label.
 */
@Composable
internal fun RowScope.SpeakButtonContent(copyStrings: Map<String, String>) {
    // contentDescription is null because the label beside the icon already names the action, so
    // accessibility services read the text instead of announcing the icon separately.
    Icon(Icons.Filled.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(SponicaSpacing.step2))
    // maxLines = 1 together with Ellipsis cuts a long localized label off with an ellipsis instead
    // of wrapping it onto a second line.
    Text(
        copyText(copyStrings, "mobile.invitations.mode.speak", fallback = "Speak"),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
