/*
 * Shows the localized view-transcript copy as centred 16sp text inside a Row.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ViewTranscriptLabel(copyStrings: Map<String, String>) {
    // No maxLines is set here, so long translations wrap onto more lines instead of being cut
    // short.
    Text(
        t(copyStrings, "mobile.dinner_host.view_transcript", "View transcript in Library"),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}
