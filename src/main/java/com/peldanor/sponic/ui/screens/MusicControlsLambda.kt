/*
 * Draws the music controls panel and sends the user's actions to the server. The panel shows a
 * status line, song details, reaction and transport buttons, a volume slider, a preset picker, a
 * quiet button and the liked songs list. The constructor takes fixed values, read once per
 * instance, and MutableState holders shared with the caller. invoke reads both kinds to draw the
 * panel. Clicks go through react, playSomething and setVolumeOnServer, which hand those same
 * holders, scope, client and token refresher to the top-level server helpers. Fixed values such as
 * volume or isPlaying change on screen only when a new instance is built.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MusicClient
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * verdictBusyState gates only the like and dislike buttons. busyState gates pause, play, skip,
 * volume, the preset controls and quiet, so a verdict in flight does not block transport and
 * transport does not block verdicts.
 */
internal class MusicControlsLambda(
    private val stateLabel: String,
    private val where: String,
    private val hasSong: Boolean,
    private val title: String?,
    private val artist: String?,
    private val playbackContextName: String?,
    private val playing: MusicClient.NowPlaying?,
    private val playSomethingOptions: List<MusicClient.PresetOption>,
    private val scope: CoroutineScope,
    private val refreshAuthToken: suspend () -> String,
    private val client: MusicClient,
    private val context: Context,
    private val copyStrings: Map<String, String>,
    private val playbackContextType: String,
    private val canReact: Boolean,
    private val isPlaying: Boolean,
    private val canSkip: Boolean,
    private val verdictBusyState: MutableState<Boolean>,
    private val nowPlayingState: MutableState<MusicClient.NowPlaying?>,
    private val verdictRollbackState: MutableState<MusicClient.NowPlaying?>,
    private val busyState: MutableState<Boolean>,
    private val activeTokenState: MutableState<String?>,
    private val likedSongsState: MutableState<List<MusicClient.LikedSong>>,
    private val likedSongsShareUrlState: MutableState<String?>,
    private val canVolume: Boolean,
    private val volume: Float,
    private val pendingVolumeState: MutableState<Float?>,
    private val selectedPlaySomething: MusicClient.PresetOption?,
    private val prefs: SharedPreferences,
    private val selectedPresetState: MutableState<Int?>,
) {
    /**
     * The align argument sets the column's horizontal alignment and also picks the text alignment
     * of every label below.
     */
    @Composable
    operator fun invoke(align: Alignment.Horizontal) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = align,
        ) {
            // Only CenterHorizontally gives centered text. Any other alignment, such as
            // Alignment.End, falls back to Start, so text is never end-aligned.
            val textAlign = if (align == Alignment.CenterHorizontally) TextAlign.Center else TextAlign.Start
            // Locale.ROOT keeps the uppercasing the same on every device locale. where is appended
            // directly with no separator, so any spacing must already be in it.
            Text(
                stateLabel.uppercase(Locale.ROOT) + where,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = textAlign,
            )
            // Precondition: when hasSong is true, title must be non-null, or title!! throws a
            // NullPointerException during composition.
            if (hasSong) {
                Spacer(Modifier.height(10.dp))
                Text(
                    title!!,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = textAlign,
                )
            }
            // The artist line appears only for a non-null, non-blank artist. The null check
            // smart-casts artist so it can be passed to Text directly.
            if (artist?.isNotBlank() == true) {
                Spacer(Modifier.height(SponicaSpacing.step1))
                Text(
                    artist,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                    textAlign = textAlign,
                )
            }
            // Unlike the artist line, the context line appears for any non-null name, even an
            // empty one. playbackContextLabel builds the wording from the copy strings, the
            // context type and the name.
            playbackContextName?.let { contextName ->
                Spacer(Modifier.height(2.dp))
                Text(
                    playbackContextLabel(copyStrings, playbackContextType, contextName),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    textAlign = textAlign,
                )
            }
            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Like uses canReact and the separate verdict flag rather than busyState, so it
                // stays usable while a transport action is pending.
                OutlinedButton(
                    onClick = {
                        react("like")
                    },
                    enabled = canReact &&
                        !verdictBusyState.value,
                    shape = SponicShapes.button,
                ) {
                    LikeLabel(copyStrings, playing)
                }
                // isPlaying picks the button: pause while playing, otherwise play. Play also needs
                // a connected player, and a null playing counts as not connected.
                if (isPlaying) {
                    SponicaPrimaryButton(
                        onClick = {
                            react("pause")
                        },
                        enabled = !busyState.value,
                        shape = SponicShapes.button,
                    ) {
                        PauseLabel(copyStrings)
                    }
                } else {
                    SponicaPrimaryButton(
                        onClick = {
                            react("play")
                        },
                        enabled = playing?.connected == true && !busyState.value,
                        shape = SponicShapes.button,
                    ) {
                        PlayLabel(copyStrings)
                    }
                }
                // Skip appears only when playbackState is exactly "play" or "pause" and canSkip is
                // true. A null playing, or any other state string, hides it.
                if ((playing?.playbackState == "play" || playing?.playbackState == "pause") && canSkip) {
                    SponicaPrimaryButton(
                        onClick = {
                            react("skip")
                        },
                        enabled = !busyState.value,
                        shape = SponicShapes.button,
                    ) {
                        SkipLabel(copyStrings)
                    }
                }
                // Dislike mirrors Like: same enable rule, and DislikeLabel gets the current
                // playing value so it can reflect it.
                OutlinedButton(
                    onClick = {
                        react("dislike")
                    },
                    enabled = canReact &&
                        !verdictBusyState.value,
                    shape = SponicShapes.button,
                ) {
                    DislikeLabel(copyStrings, playing)
                }
            }
            Spacer(Modifier.height(SponicaSpacing.step4))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The volume label from the copy strings, falling back to "Volume", serves only as
                // the icon's content description.
                Icon(
                    Icons.Filled.VolumeUp,
                    contentDescription = copyText(copyStrings, "mobile.music.volume", fallback = "Volume"),
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The thumb is drawn at the volume passed to the constructor, on a 0 to 100
                // percent scale. Drag values go only to pendingVolumeState. When the drag ends,
                // the pending value is rounded, e.g. 42.6 becomes 43. If nothing is pending,
                // nothing is sent. The pending value is not cleared here.
                Slider(
                    value = volume,
                    onValueChange = { pendingVolumeState.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = canVolume && !busyState.value,
                    valueRange = 0f..100f,
                    // Sends the volume only once the drag has ended.
                    onValueChangeFinished = {
                        val target = pendingVolumeState.value?.roundToInt() ?: return@Slider
                        scope.launch { setVolumeOnServer(target) }
                    },
                )
            }
            // The preset row needs all three: a connected player, playSomethingEnabled on the
            // server state, and at least one option. The connected check smart-casts playing so
            // playSomethingEnabled can be read without a null check.
            if (playing?.connected == true && playing.playSomethingEnabled && playSomethingOptions.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                // The open flag is remembered inside this conditional block, so it is dropped when
                // the row leaves composition and starts closed when the row returns.
                var psMenuOpen by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The Box anchors the DropdownMenu to the button and lets the button take the
                    // remaining width beside the play button.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        OutlinedButton(
                            onClick = { psMenuOpen = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busyState.value,
                            shape = SponicShapes.button,
                        ) {
                            PresetButtonLabel(selectedPlaySomething, copyStrings)
                        }
                        DropdownMenu(
                            expanded = psMenuOpen,
                            onDismissRequest = { psMenuOpen = false },
                        ) {
                            // Picking an item only records the choice, in selectedPresetState and
                            // in prefs under "music_play_something_preset". Playback starts only
                            // from the separate button.
                            playSomethingOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            option.label,
                                            fontWeight = if (option.preset == selectedPresetState.value) FontWeight.SemiBold else FontWeight.Normal,
                                        )
                                    },
                                    onClick = {
                                        selectedPresetState.value = option.preset
                                        psMenuOpen = false
                                        prefs.edit().putInt("music_play_something_preset", option.preset).apply()
                                    },
                                )
                            }
                        }
                    }
                    // The button acts on selectedPlaySomething from the constructor, not on
                    // selectedPresetState. It saves that preset again, then asks the server to
                    // play it. It stays disabled while that option is null or an action is busy.
                    SponicaPrimaryButton(
                        onClick = {
                            selectedPlaySomething?.let { option ->
                                selectedPresetState.value = option.preset
                                // apply() writes the preference asynchronously, so the server call
                                // below does not wait on disk.
                                prefs.edit().putInt("music_play_something_preset", option.preset).apply()
                                playSomething(option.preset, option.label)
                            }
                        },
                        enabled = !busyState.value && selectedPlaySomething != null,
                        shape = SponicShapes.button,
                    ) {
                        ChoosePresetLabel(copyStrings)
                    }
                }
            }
            // Quiet is offered only when playing reports connected, and it shares the busy gate
            // with the transport buttons.
            if (playing?.connected == true) {
                Spacer(Modifier.height(14.dp))
                OutlinedButton(
                    onClick = {
                        react("quiet")
                    },
                    enabled = !busyState.value,
                    shape = SponicShapes.button,
                ) {
                    QuietLabel(copyStrings)
                }
            }
            // The liked songs section is always shown. It reads the list and share URL from state,
            // so updates from the server helpers recompose it. Share and open actions use the
            // panel's context and copy strings.
            LikedSongsSection(
                songs = likedSongsState.value,
                listShareUrl = likedSongsShareUrlState.value,
                copyStrings = copyStrings,
                onShareList = { url -> shareLikedSongs(copyStrings, context, url) },
                onOpenSong = { url -> openExternalUrl(copyStrings, context, url) },
            )
        }
    }

    /**
     * Forwards an action word ("like", "dislike", "pause", "play", "skip" or "quiet") with every
     * shared holder to reactOnServer. The scope is passed along, so launching work is left to that
     * helper, and the click handler returns at once.
     */
    private fun react(action: String) {
        reactOnServer(
            scope = scope,
            action = action,
            verdictBusyState = verdictBusyState,
            nowPlayingState = nowPlayingState,
            verdictRollbackState = verdictRollbackState,
            busyState = busyState,
            copyStrings = copyStrings,
            client = client,
            refreshAuthToken = refreshAuthToken,
            activeTokenState = activeTokenState,
            context = context,
            likedSongsState = likedSongsState,
            likedSongsShareUrlState = likedSongsShareUrlState,
        )
    }

    /**
     * Hands the preset number and its label to playSomethingOnServer with the busy flag and
     * nowPlayingState, so the helper can update the panel's state.
     */
    private fun playSomething(preset: Int, label: String) {
        playSomethingOnServer(
            scope = scope,
            preset = preset,
            label = label,
            busyState = busyState,
            copyStrings = copyStrings,
            client = client,
            refreshAuthToken = refreshAuthToken,
            activeTokenState = activeTokenState,
            context = context,
            nowPlayingState = nowPlayingState,
        )
    }

    /**
     * This is a suspend function, called from the coroutine launched when a slider drag ends. The
     * rounded percent goes to applyMusicVolumeOnServer. No busy or pending state is passed here,
     * so this path does not touch either.
     */
    private suspend fun setVolumeOnServer(percent: Int) {
        applyMusicVolumeOnServer(
            percent = percent,
            copyStrings = copyStrings,
            client = client,
            refreshAuthToken = refreshAuthToken,
            activeTokenState = activeTokenState,
            context = context,
        )
    }
}
