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
private fun RowScope.RatherTalkButtonContent(
    isTextMode: Boolean,
    copyStrings: Map<String, String>,
) {
    // The icon shows the mode the user would switch to, not the current mode.
    Icon(
        imageVector = if (isTextMode) Icons.Default.Mic else Icons.Default.Keyboard,
        contentDescription = null,
        modifier = Modifier.size(SponicaIconSize.small),
    )
    Spacer(Modifier.width(SponicaSpacing.step2))
    Text(
        text = if (isTextMode) {
            // Both labels are looked up in copyStrings, and the hard-coded text is used when a key
            // is missing.
            copyText(copyStrings, "mobile.pre_interview.rather_talk", "I’d rather talk")
        } else {
            copyText(copyStrings, "mobile.pre_interview.rather_type", "I’d rather type")
        },
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
