/*
 * Shows profile reflection copy as one Material Text. Either a marked string or an explicit
 * segment list is turned into annotated text by ProfileReflectionEmphasis, and nothing is composed
 * when that result is empty.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/**
 * Standalone emphasis text for profile reflections and similar profile copy.
 * Renders nothing when the resulting text is empty.
 */
@Composable
fun ProfileReflectionText(
    plainOrMarked: String,
    segments: List<ProfileReflectionSegment>? = null,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    val annotated = ProfileReflectionEmphasis.toAnnotatedString(plainOrMarked, segments)
    // Returning early emits no Text node at all, so an empty reflection adds nothing to the
    // surrounding layout.
    if (annotated.isEmpty()) return
    Text(
        text = annotated,
        modifier = modifier,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
    )
}
