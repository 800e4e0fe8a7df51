/*
 * Fills a Row with a chat-bubble icon, a spacer and a one-line label showing the localized
 * give-feedback copy.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
fun RowScope.GiveFeedbackLabel(copyStrings: Map<String, String>) {
    // With a null content description, accessibility services skip the icon and read only the text
    // that follows it.
    Icon(
        Icons.Default.ChatBubbleOutline,
        contentDescription = null
    )
    Spacer(Modifier.width(SponicaSpacing.step2))
    // The label comes from t, given the copy map, a key and an English default. However long it
    // is, it stays on one line and ends in an ellipsis when it overflows.
    Text(
        t(copyStrings, "mobile.event_feedback.give_feedback", "Give feedback"),
        fontSize = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
