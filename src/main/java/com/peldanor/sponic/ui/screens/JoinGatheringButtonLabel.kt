/*
 * Draws the contents of a join button inside a Row: a mic icon, a fixed step2 gap, and a one-line
 * label built from localized copy with the gathering label passed in for the {label} placeholder.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
internal fun RowScope.JoinGatheringButtonLabel(
    resolvedGatheringLabel: String,
    copyStrings: Map<String, String>,
) {
    // The null contentDescription makes screen readers skip the icon and read only the text beside
    // it.
    Icon(
        imageVector = Icons.Default.Mic,
        contentDescription = null,
    )
    Spacer(modifier = Modifier.width(SponicaSpacing.step2))
    // Long gathering labels are cut with an ellipsis rather than wrapping, so the button stays one
    // line high.
    Text(
        text = voiceHostString(
            copyStrings,
            "mobile.dinner_host.join_gathering_button",
            "Join {label}",
            mapOf("label" to resolvedGatheringLabel),
        ),
        fontSize = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
