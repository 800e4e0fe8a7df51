/*
 * Draws a small 16dp flag icon followed by single-line report text inside a row, for use as button
 * content. The icon has no description because the text next to it already names the action, and
 * long labels are cut with an ellipsis rather than wrapping.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
private fun RowScope.ReportLabel(
    reportLabel: String,
) {
    Icon(
        Icons.Filled.Flag,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(SponicaSpacing.step1))
    Text(
        reportLabel,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
