/*
 * Provides standalone helpers for a report form: shortening a submit label, a loose email format
 * check, building a tappable link string and a screenshot thumbnail with a remove button. They
 * share no state, and each can be called on its own.
 */
package com.peldanor.sponic.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

// Drops a trailing " report" or " request" (case-insensitive) from a submit label.
fun shortSubmitLabel(raw: String): String {
    // The lowercase copy is used only for matching, so the returned text keeps its original
    // casing. For example, "Send Report " trims to "Send Report", matches " report" and loses 7
    // characters, giving "Send".
    val t = raw.trim()
    val lower = t.lowercase()
    for (suffix in listOf(" report", " request")) {
        // Only the first matching suffix is removed, and " report" is tried before " request".
        if (lower.endsWith(suffix)) return t.dropLast(suffix.length)
    }
    return t
}

/** Email check: no whitespace, single `@`, non-empty local part, domain with a dot not at either end. */
private fun isPlausibleEmail(value: String): Boolean {
    if (value.any { it.isWhitespace() }) return false
    // Splitting on "@" yields exactly two parts only when there is a single "@". For example,
    // "a@@b" gives three parts and "ab" gives one, so both are rejected.
    val at = value.split("@")
    if (at.size != 2) return false
    val (local, domain) = at
    if (local.isEmpty()) return false
    if (!domain.contains('.')) return false
    if (domain.startsWith('.') || domain.endsWith('.')) return false
    return true
}

/**
 * The whole displayText becomes one URL link, underlined in linkColor. When it is shown in a Text,
 * tapping it opens taskUrl.
 */
private fun fullTaskLink(
    displayText: String,
    taskUrl: String,
    linkColor: Color,
): AnnotatedString =
    buildAnnotatedString {
        withLink(
            LinkAnnotation.Url(
                url = taskUrl,
                styles = TextLinkStyles(
                    style = SpanStyle(
                        color = linkColor,
                        textDecoration = TextDecoration.Underline,
                    ),
                ),
            ),
        ) {
            append(displayText)
        }
    }

@Composable
private fun RemovableScreenshotThumb(
    bitmap: Bitmap?,
    contentDescription: String,
    removeDescription: String,
    enabled: Boolean,
    onRemove: () -> Unit,
) {
    // A null bitmap draws nothing, so callers can pass an optional screenshot directly.
    if (bitmap == null) return
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Box(
            Modifier
                .width(120.dp)
                .height(140.dp),
        ) {
            // Fit scales the whole screenshot into the 120×140 dp box without cropping.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The button is declared after the image, so it is drawn on top of the image's
            // top-right corner. While enabled is false, onRemove cannot fire.
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(32.dp),
                enabled = enabled,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = removeDescription,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
