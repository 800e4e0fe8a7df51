/*
 * Button contents of the music controls panel (MusicControlsLambda) and the preset menu
 * (PlaySomethingMenuContent): an icon and a one-line label from the copy strings, with the
 * like/dislike counts of the current song where the button shows one.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MusicClient

@Composable
private fun IconLabel(icon: ImageVector, text: String) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** "Like" with the song's like count once it has any. */
@Composable
internal fun LikeLabel(copyStrings: Map<String, String>, playing: MusicClient.NowPlaying?) {
    val label = copyText(copyStrings, "mobile.music.like", fallback = "Like")
    val count = playing?.likes ?: 0
    IconLabel(Icons.Filled.ThumbUp, if (count > 0) "$label $count" else label)
}

/** "Dislike" with the song's dislike count once it has any. */
@Composable
internal fun DislikeLabel(copyStrings: Map<String, String>, playing: MusicClient.NowPlaying?) {
    val label = copyText(copyStrings, "mobile.music.dislike", fallback = "Dislike")
    val count = playing?.dislikes ?: 0
    IconLabel(Icons.Filled.ThumbDown, if (count > 0) "$label $count" else label)
}

@Composable
internal fun PauseLabel(copyStrings: Map<String, String>) =
    IconLabel(Icons.Filled.Pause, copyText(copyStrings, "mobile.music.pause", fallback = "Pause"))

@Composable
internal fun PlayLabel(copyStrings: Map<String, String>) =
    IconLabel(Icons.Filled.PlayArrow, copyText(copyStrings, "mobile.music.resume", fallback = "Resume"))

@Composable
internal fun SkipLabel(copyStrings: Map<String, String>) =
    IconLabel(Icons.Filled.SkipNext, copyText(copyStrings, "mobile.music.skip", fallback = "Skip"))

/** The preset picker button: the chosen preset's label, or the generic prompt. */
@Composable
internal fun PresetButtonLabel(selected: MusicClient.PresetOption?, copyStrings: Map<String, String>) {
    Text(
        selected?.label ?: copyText(copyStrings, "mobile.music.choose_preset", fallback = "Choose music"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Icon(Icons.Filled.ExpandMore, contentDescription = null, modifier = Modifier.size(20.dp))
}

@Composable
internal fun ChoosePresetLabel(copyStrings: Map<String, String>) =
    IconLabel(Icons.Filled.MusicNote, copyText(copyStrings, "mobile.music.play_something", fallback = "Play this"))

@Composable
internal fun QuietLabel(copyStrings: Map<String, String>) =
    IconLabel(Icons.Filled.VolumeOff, copyText(copyStrings, "mobile.music.quiet", fallback = "Quiet for a while"))

/** One preset in the picker menu. */
@Composable
internal fun PlaySomethingMenuItemLabel(option: MusicClient.PresetOption) {
    Text(option.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
