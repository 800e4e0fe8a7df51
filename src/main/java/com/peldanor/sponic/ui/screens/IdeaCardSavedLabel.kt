/*
 * Draws the saved state of an idea card's calendar button: a check icon, a small gap and a
 * one-line label from copyText, with fallback "In calendar". The RowScope receiver means it can
 * only be called inside a Row, so the three pieces sit side by side.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
internal fun RowScope.IdeaCardSavedLabel(
    copyStrings: Map<String, String>,
    buttonTextStyle: TextStyle
) {
    // The icon has a null content description because the text beside it already names the state.
    Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(SponicaSpacing.step1))
    Text(
        copyText(copyStrings, "mobile.invitations.ideas.saved", fallback = "In calendar"),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = buttonTextStyle
    )
}
