/*
 * Shows a load error with a retry button under it. The retry action is a suspend function that
 * runs on the button's own coroutine scope through SponicaAsyncOutlinedButton, so repeat taps are
 * dropped while a retry runs and the label gains the busy ellipsis when it takes a while.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * The message is drawn in the theme's error colour and centred above the button; the caller's
 * modifier places and sizes the whole block.
 */
@Composable
fun SponicaErrorRetry(
    message: String,
    retryLabel: String,
    onRetry: suspend () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        SponicaAsyncOutlinedButton(onClick = onRetry) {
            SponicaBusyText(retryLabel)
        }
    }
}
