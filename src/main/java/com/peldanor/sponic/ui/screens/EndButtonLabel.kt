/*
 * Draws the contents of an end button inside a Row: a stop icon, a step2 gap, then the localized
 * end label, laid out like the join button.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.peldanor.sponic.ui.theme.SponicaSpacing

@Composable
internal fun RowScope.EndButtonLabel(
    copyStrings: Map<String, String>,
) {
    // The icon is decorative, so with a null description the text is the only announced label.
    Icon(
        imageVector = Icons.Default.Stop,
        contentDescription = null,
    )
    Spacer(modifier = Modifier.width(SponicaSpacing.step2))
    // maxLines 1 with an ellipsis keeps long translations from wrapping.
    Text(
        text = voiceHostString(copyStrings, "mobile.dinner_host.end_button", "End"),
        fontSize = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
