/*
 * Draws a label above a row of three answer chips for one tri-state question. Each chip maps to a
 * fixed key: "yes", "different" or "no". The caller owns the selected key and gets taps through
 * onTap. This composable never changes the selection itself, so the caller must store whatever new
 * value it derives.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** "More like this?" mini-question group. */
@Composable
fun MoreLikeThisStep(
    label: String, yesLabel: String, differentLabel: String,
    noLabel: String, selected: String?, onTap: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.controlGap),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip shows as selected only on an exact key match, so a null or untrimmed
            // selection leaves all three chips unselected. A tap reports the key, never the label.
            SelfReportChip(yesLabel, selected == "yes") { onTap("yes") }
            SelfReportChip(differentLabel, selected == "different") { onTap("different") }
            SelfReportChip(noLabel, selected == "no") { onTap("no") }
        }
    }
}
