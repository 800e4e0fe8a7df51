/*
 * Draws the calendar button label for an idea card that is not yet saved, using copyText with
 * fallback "+ cal". It must be called inside a Row, and it cuts the label to one line with an
 * ellipsis.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import com.peldanor.sponic.model.copyText

@Composable
internal fun RowScope.IdeaCardJustForMeLabel(
    copyStrings: Map<String, String>,
    buttonTextStyle: TextStyle
) {
    Text(
        copyText(copyStrings, "mobile.invitations.ideas.just_for_me", fallback = "+ cal"),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = buttonTextStyle
    )
}
