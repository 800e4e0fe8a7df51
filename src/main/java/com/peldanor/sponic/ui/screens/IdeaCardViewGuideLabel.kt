/*
 * Shows the caller's viewGuideLabel as button text. softWrap false and maxLines 1 keep it on a
 * single line, cut with an ellipsis when space runs out.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun IdeaCardViewGuideLabel(
    viewGuideLabel: String,
    buttonTextStyle: TextStyle
) {
    Text(
        viewGuideLabel,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        style = buttonTextStyle
    )
}
