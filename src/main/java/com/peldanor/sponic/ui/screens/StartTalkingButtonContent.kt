/*
 * Supplies the row content for a start-talking button: a microphone icon, a small gap, then a
 * one-line label. The label changes once endedNotice holds a value, so the same button offers to
 * restart after a session has ended.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Its invoke takes the `RowScope`, so a button's content lambda can hand its scope straight to
 * an instance.
 */
private class StartTalkingButtonContent(
    private val endedNotice: MutableState<String?>,
    private val copyStrings: Map<String, String>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Default.Mic, contentDescription = null)
        Spacer(modifier = Modifier.width(SponicaSpacing.step2))
        // A non-null endedNotice picks the start_again key with "Talk again" as the fallback, and
        // null picks the start key; reading the value here recomposes the label whenever the
        // notice changes. Long text is cut with an ellipsis on a single line.
        Text(
            text =
                if (endedNotice.value != null)
                    t(copyStrings, "mobile.invitation_assist.start_again", "Talk again")
                else
                    t(copyStrings, "mobile.invitation_assist.start", "Start talking to Fern"),
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
