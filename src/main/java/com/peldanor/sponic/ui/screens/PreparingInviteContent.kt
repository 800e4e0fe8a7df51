/*
 * Shows a full-screen waiting state while an invite is prepared: a small spinner above one
 * centered line of text on the theme background. The line is read from a copy map by key, with an
 * English sentence passed as the fallback.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
internal fun PreparingInviteContent(copyStrings: Map<String, String>) {
    // A polite live region lets screen readers announce this content when it appears, without
    // interrupting speech already in progress.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .semantics { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.Center,
    ) {
        // The step6 padding keeps the text off the screen edges, and the 14dp spacing separates
        // the spinner from the message.
        Column(
            modifier = Modifier.padding(SponicaSpacing.step6),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // No progress value is passed, so the spinner is indeterminate; the 28dp size and 2dp
            // stroke keep it small next to the text.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 2.dp,
            )
            Text(
                text = copyStrings.copyText(
                    "mobile.invitations.ideas.preparing_invite",
                    fallback = "Preparing your personalized invite…",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}
