/*
 * Draws a full-width outlined panel whose caption, when not blank, sits on the top edge of the
 * border. A Box stacks two children: the bordered Column holding the caller's content, and the
 * caption Text pinned to the Box's top-start corner. The Column is shifted down by step2 and the
 * caption paints the theme background behind itself, so the caption covers a short stretch of the
 * border line.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Designed flat group: neutral bordered container with an inset label. */
@Composable
fun SectionGroup(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(modifier.fillMaxWidth()) {
        // The padding before the border lowers the outline by step2 so the caption straddles it.
        // The padding after the border sets the content inset, with the top using 14.dp when a
        // caption is shown and step3 when the label is blank.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SponicaSpacing.step2)
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant,
                    shape = RoundedCornerShape(14.dp),
                )
                .padding(
                    start = SponicaSpacing.step3,
                    end = SponicaSpacing.step3,
                    top = if (label.isBlank()) SponicaSpacing.step3 else 14.dp,
                    bottom = SponicaSpacing.step3,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
        if (label.isNotBlank()) {
            // The 14.dp start padding comes before the background, so it stays unpainted. The 6.dp
            // padding after the background widens the painted patch, cutting a gap into the border
            // on each side of the text.
            Text(
                text = label,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 14.dp)
                    .background(MaterialTheme.colorScheme.background)
                    .padding(horizontal = 6.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
