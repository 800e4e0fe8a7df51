/*
 * Draws the inside of the play button's row: an 18dp music-note icon, a 6dp gap, then a one-line
 * label looked up from the copy strings map. It takes no state besides the strings, so it can be
 * reused across recompositions.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText

/**
 * Composable lambda passed as `content:` to the music "Play this"
 * `SponicaPrimaryButton`. Renders the MusicNote icon followed by the
 * localized "Play this" label.
 */
internal class PlaySomethingButtonContent(
    private val copyStrings: Map<String, String>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // The null contentDescription marks the icon as decorative, because the text beside it
        // names the action.
        Icon(
            Icons.Filled.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        // The key comes with an English fallback. maxLines 1 plus Ellipsis truncates long
        // translations instead of wrapping them, so the button keeps a single-line height.
        Text(
            copyText(copyStrings, "mobile.music.play_something", fallback = "Play this"),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
