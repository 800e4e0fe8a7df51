/*
 * Lays out the icon and label inside the button that starts the interview. In text mode it shows a
 * keyboard icon with "Start typing"; otherwise it shows a mic icon with "Start voice chat". Both
 * labels come from copyStrings, with built-in fallbacks.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.copyText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.peldanor.sponic.ui.theme.SponicaIconSize
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
private fun RowScope.StartInputButtonContent(
    isTextMode: Boolean,
    copyStrings: Map<String, String>,
) {
    // The icon has a null content description, so screen readers skip it and read only the label
    // beside it.
    Icon(
        imageVector = if (isTextMode) Icons.Default.Keyboard else Icons.Default.Mic,
        contentDescription = null,
        modifier = Modifier.size(SponicaIconSize.small),
    )
    Spacer(Modifier.width(SponicaSpacing.step2))
    Text(
        text = if (isTextMode) {
            copyText(copyStrings, "mobile.pre_interview.start_typing", "Start typing")
        } else {
            copyText(copyStrings, "mobile.pre_interview.start_voice_chat", "Start voice chat")
        },
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
