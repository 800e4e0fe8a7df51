/*
 * Shows an example phrase in italic small body text inside curly quotes, padded by the control
 * gap.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
private fun ReviewedOnboardingExampleQuote(example: String) {
    // The quote marks are added here, so callers pass the bare phrase.
    Text(
        "“$example”",
        fontStyle = FontStyle.Italic,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(SponicaSpacing.controlGap),
    )
}
