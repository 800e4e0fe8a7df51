/*
 * Draws the inside of the quiet button's row: an 18dp dark-mode icon, a 6dp gap, then a one-line
 * label for the quiet key from the copy strings map. It mirrors the play button's layout.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText

/**
 * Composable lambda passed as `content:` to the music "10m low" `OutlinedButton`.
 * Renders icon + localized `mobile.music.quiet`.
 */
internal class QuietButtonContent(
    private val copyStrings: Map<String, String>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // The null contentDescription keeps screen readers from announcing the icon separately
        // from its label.
        Icon(
            Icons.Filled.DarkMode,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        // Long localized text is ellipsized onto one line, and the fallback is given next to the
        // key.
        Text(
            copyText(copyStrings, "mobile.music.quiet", fallback = "10m low"),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
