/*
 * Renders the music tab and drives it from server data. The screen composable keeps the
 * now-playing snapshot, the liked songs, two busy flags and the cached token in remembered state.
 * Two launched effects fill that state by polling for the current song every five seconds and
 * reloading the liked list every minute. Buttons, the slider and the preset menu pass the same
 * state holders to react and playSomething, which send one command and then refresh the snapshot.
 * Every request goes through a wrapper that reuses the cached token, fetches one when it is
 * missing, and retries once after an auth error, while like and dislike change the counts
 * optimistically and roll back when the server refuses.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MusicClient
import com.peldanor.sponic.network.MusicClient.LikedSong
import com.peldanor.sponic.network.MusicClient.LikesResult
import com.peldanor.sponic.network.MusicClient.NowPlaying
import com.peldanor.sponic.network.MusicClient.NowResult
import com.peldanor.sponic.network.MusicClient.ReactResult
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Music tab. Polls now-playing, shows the current song with reaction, playback
// and volume controls, and lists the songs the user liked.
// Returns true when an error indicates the auth token is no longer valid:
//  • HTTP 401
//  • error codes "invalid_google_token" or "invalid_token"
private fun isAuthError(statusCode: Int, errorCode: String?): Boolean =
    statusCode == 401 || errorCode == "invalid_google_token" || errorCode == "invalid_token"

/**
 * Returns [activeToken] if set; otherwise calls [refresh] to get a fresh token
 * and stores it in [activeToken].
 */
private suspend fun currentTokenOrRefresh(refresh: suspend () -> String?, activeToken: MutableState<String?>): String? {
    // A cached token that is not blank is returned at once and the refresh callback is never
    // called. A blank cached value counts as missing, the same as null.
    activeToken.value?.takeIf { it.isNotBlank() }?.let { return it }
    // When refresh yields null or a blank string, the caller gets null. The cached value is left
    // as it was and is not cleared.
    val fresh = refresh()?.takeIf { it.isNotBlank() } ?: return null
    // Storing the fresh token means the polling loops and later handlers reuse it without calling
    // refresh again.
    activeToken.value = fresh
    return fresh
}

// Retries once with a refreshed token when the first call fails with an auth error.
private suspend fun nowPlayingWithRefresh(
    client: MusicClient,
    refresh: suspend () -> String?,
    activeToken: MutableState<String?>,
): NowResult {
    // With no usable token, a made-up 401 error with the message missing_token comes back without
    // any network call. The polling loop then sets loadFailed.
    val token = currentTokenOrRefresh(refresh, activeToken)
        ?: return NowResult.Error(401, "missing_token")
    val first = client.nowPlaying(token)
    // Success, and any error that is not an auth error, passes straight through. For now-playing
    // the auth check reads the message field, and only an auth error earns the single retry.
    if (first !is NowResult.Error || !isAuthError(first.statusCode, first.message)) return first
    // If refresh gives nothing usable, the first error is returned so the caller still sees the
    // auth failure.
    val fresh = refresh()?.takeIf { it.isNotBlank() } ?: return first
    // The cached token is replaced before the retry, so the new token is kept even if the retry
    // fails as well.
    activeToken.value = fresh
    // The retry result is returned as is. There is no second retry, so at most two requests go out
    // per call.
    return client.nowPlaying(fresh)
}

/**
 * Runs any command that returns ReactResult with the same single-retry token handling. The caller
 * passes the request as a lambda that receives the token, so react and playSomething share this
 * one path.
 */
private suspend fun reactWithRefresh(
    refresh: suspend () -> String?,
    activeToken: MutableState<String?>,
    call: suspend (String) -> ReactResult,
): ReactResult {
    val token = currentTokenOrRefresh(refresh, activeToken)
        ?: return ReactResult.Error(401, "missing_token")
    val first = call(token)
    // Here the auth check reads errorCode, so either a 401 or one of the two token error codes
    // triggers the retry. Every other outcome returns after a single call.
    if (first !is ReactResult.Error || !isAuthError(first.statusCode, first.errorCode)) return first
    val fresh = refresh()?.takeIf { it.isNotBlank() } ?: return first
    activeToken.value = fresh
    return call(fresh)
}

/**
 * Applies the same cached-token, refresh-once pattern to the liked-songs request. A missing token
 * gives a made-up 401 error with no network call.
 */
private suspend fun likedSongsWithRefresh(
    client: MusicClient,
    refresh: suspend () -> String?,
    activeToken: MutableState<String?>,
): LikesResult {
    val token = currentTokenOrRefresh(refresh, activeToken)
        ?: return LikesResult.Error(401, "missing_token")
    val first = client.myLikes(token)
    if (first !is LikesResult.Error || !isAuthError(first.statusCode, first.errorCode)) return first
    val fresh = refresh()?.takeIf { it.isNotBlank() } ?: return first
    activeToken.value = fresh
    return client.myLikes(fresh)
}

/**
 * Writes a successful liked-songs result into both state holders together. On error both keep
 * their previous values, so a failed reload leaves the last good list on screen instead of
 * emptying it.
 */
private suspend fun refreshLikedSongs(
    client: MusicClient,
    refresh: suspend () -> String?,
    activeToken: MutableState<String?>,
    likedSongs: MutableState<List<LikedSong>>,
    likedSongsShareUrl: MutableState<String?>,
) {
    when (val r = likedSongsWithRefresh(client, refresh, activeToken)) {
        is LikesResult.Ok -> {
            likedSongs.value = r.likes
            // The share URL is overwritten even when the server sends null, and null hides the
            // Share button in LikedSongsSection.
            likedSongsShareUrl.value = r.listShareUrl
        }
        is LikesResult.Error -> Unit
    }
}

/**
 * Entry point for the music tab. authToken seeds the cached token and gates both polling loops.
 * refreshAuthToken defaults to a lambda that returns null, and then the auth retry never fires and
 * a missing token shows up as an error state. All mutable state is created here with remember and
 * handed to the top-level helpers as MutableState, so those helpers update the UI straight from
 * their coroutines.
 */
@Composable
fun MusicScreen(
    topBarActions: SponicaTopBarActions,
    authToken: String?,
    refreshAuthToken: suspend () -> String? = { null },
    /** Changing this value restarts the now-playing and liked-songs polling. */
    reloadToken: Int = 0,
) {
    // Every visible string is looked up in this map through copyText, with an English fallback
    // used when the key is absent.
    val copy = topBarActions.copyStrings
    val context = LocalContext.current
    // Jobs launched from this scope are cancelled when the screen leaves composition, and that
    // includes react and playSomething requests still in flight.
    val scope = rememberCoroutineScope()
    // One client is kept for as long as the screen stays in composition; remember keeps it across
    // recompositions.
    val client = remember { MusicClient() }

    // Holds the latest server snapshot, or a copy edited optimistically by a verdict. It stays
    // null until the first successful poll.
    val nowPlaying = remember { mutableStateOf<NowPlaying?>(null) }
    // Only matters while no snapshot exists. A poll that fails after an earlier success keeps
    // showing the old snapshot, because the error state is only shown when the snapshot is null.
    val loadFailed = remember { mutableStateOf(false) }
    // Guards pause/resume, skip, volume and play-something, so only one of these commands runs at
    // a time.
    val busy = remember { mutableStateOf(false) }
    // A separate guard for like and dislike. A verdict can therefore run while a playback command
    // is in flight, and the other way round.
    val verdictBusy = remember { mutableStateOf(false) }
    // Holds the snapshot taken just before an optimistic verdict. It is restored if the verdict
    // fails and cleared when the verdict finishes.
    val verdictRollback = remember { mutableStateOf<NowPlaying?>(null) }
    // Seeded once from authToken. Later values come from the effect below and from token refreshes
    // inside the wrappers.
    val activeToken = remember { mutableStateOf(authToken) }
    val likedSongs = remember { mutableStateOf<List<LikedSong>>(emptyList()) }
    val likedSongsShareUrl = remember { mutableStateOf<String?>(null) }
    // Local volume value while the user moves the slider; null falls back to the polled volume.
    val pendingVolume = remember { mutableStateOf<Float?>(null) }
    // The preferences are opened again only if the context instance changes.
    val prefs = remember(context) { SecurePrefs.open(context) }
    val selectedPlaySomethingPreset = remember {
        // The stored value is -1 when nothing was ever saved. If no current option carries the
        // stored preset, the first option is selected further down.
        mutableStateOf(prefs.getInt(PREF_MUSIC_PLAY_SOMETHING_PRESET, -1))
    }

    LaunchedEffect(authToken) {
        // A null or blank authToken leaves the cached token in place. Only a non-blank new value
        // replaces it.
        if (!authToken.isNullOrBlank()) activeToken.value = authToken
    }

    // Polling loop, tied to authToken AND reloadToken so it restarts when either
    // changes. Loads the liked songs once, then polls now-playing every 5 seconds.
    LaunchedEffect(authToken, reloadToken) {
        // Without a token neither loop runs, and whatever state earlier runs left behind stays on
        // screen.
        if (authToken.isNullOrBlank()) return@LaunchedEffect
        // The liked songs load once before the first poll, and from then on the minute-long effect
        // below keeps them fresh.
        refreshLikedSongs(client, refreshAuthToken, activeToken, likedSongs, likedSongsShareUrl)
        // The loop runs until the effect is cancelled, either by a change of key or by leaving
        // composition. delay is where the cancellation takes effect.
        while (true) {
            when (val r = nowPlayingWithRefresh(client, refreshAuthToken, activeToken)) {
                is NowResult.Ok -> {
                    // While a verdict is in flight, keep the optimistic tallies for the same play.
                    val optimistic = nowPlaying.value
                    // Example: the user taps Like and likes goes from 3 to 4 locally. A poll then
                    // arrives before the server has answered and still reports 3. Because
                    // verdictBusy is set and both snapshots share the same non-null playLogId, the
                    // rest of the server data is taken but the local 4, the dislikes and
                    // myReaction are kept. Once the song changes, or no verdict is pending, the
                    // server snapshot wins outright.
                    nowPlaying.value = if (
                        verdictBusy.value &&
                        optimistic != null &&
                        optimistic.playLogId != null &&
                        optimistic.playLogId == r.data.playLogId
                    ) {
                        r.data.copy(
                            likes = optimistic.likes,
                            dislikes = optimistic.dislikes,
                            myReaction = optimistic.myReaction,
                        )
                    } else {
                        r.data
                    }
                    // A success clears the error flag, so the load error text cannot come back
                    // while a snapshot exists.
                    loadFailed.value = false
                }
                is NowResult.Error -> loadFailed.value = true
            }
            // The five seconds are counted from when the previous poll returned, so slow responses
            // stretch the gap between requests.
            delay(5_000)
        }
    }

    // Once a command finishes, the slider goes back to following the polled volume.
    LaunchedEffect(busy.value) {
        if (!busy.value) pendingVolume.value = null
    }

    // Refreshes the liked songs every minute.
    LaunchedEffect(authToken, reloadToken) {
        // Like the polling loop, this one does nothing without a token and restarts when authToken
        // or reloadToken changes.
        if (authToken.isNullOrBlank()) return@LaunchedEffect
        // It waits a full minute before the first pass, because the polling effect has just loaded
        // the list on start.
        delay(60_000)
        while (true) {
            refreshLikedSongs(client, refreshAuthToken, activeToken, likedSongs, likedSongsShareUrl)
            delay(60_000)
        }
    }

    Scaffold(
        topBar = { SponicaTopAppBar(copyText(copy, "mobile.nav.music", fallback = "Music"), topBarActions) },
    ) { padding ->
        val np = nowPlaying.value
        val title = np?.title
        val artist = np?.artist
        val album = np?.album
        // When the server sends no context name, the album name is used instead, and the type then
        // defaults to album, so the label reads as an album.
        val playbackContextName = np?.playbackContextName?.takeIf { it.isNotBlank() } ?: album?.takeIf { it.isNotBlank() }
        val playbackContextType = np?.playbackContextType?.takeIf { it.isNotBlank() }
            ?: if (playbackContextName != null) "album" else null
        // A song counts as present only when its title is not blank. This gates reactions, the
        // volume "(last)" text and the choice of the stale label.
        val hasSong = !title.isNullOrBlank()
        // The controller counts as stale when it reports offline, or when it is
        // disconnected and its last status is at least 45 seconds old.
        val controllerStale = when {
            // Example: controllerOnline false always means stale. With controllerOnline null or
            // true and connected false, a statusAgeSeconds of 50 is stale while 30 is not, and a
            // missing age counts as 0. A connected snapshot is stale only when the controller
            // reports offline.
            np?.let { it.controllerOnline == false } == true -> true
            np == null || !np.connected -> (np?.statusAgeSeconds ?: 0) >= 45
            else -> false
        }
        val speakerUnreachable = np?.speakerReachable == false
        // Playing needs both a connection and playbackState play. It picks the pause or resume
        // label and icon.
        val playing = np != null && np.connected && np.playbackState == "play"
        // The first matching case wins. A stale controller therefore hides the speaker, pause and
        // playing states, and an unreachable speaker hides the pause and playing states too.
        val stateLabel = when {
            np == null && loadFailed.value -> copyText(copy, "mobile.music.load_error", fallback = "Could not load the music right now.")
            np == null -> copyText(copy, "mobile.music.loading", fallback = "Loading...")
            // With a song on screen, the text marks the details as the last ones reported. Without
            // a song it only says the status is delayed.
            controllerStale -> copyText(copy, if (hasSong) "mobile.music.last_reported" else "mobile.music.status_delayed", fallback =
                if (hasSong) "Last reported" else "Music status delayed")
            speakerUnreachable -> copyText(copy, "mobile.music.speaker_unreachable", fallback = "Speaker unreachable")
            // np is known to be non-null here, because the first two cases already handled null.
            !np.connected -> copyText(copy, "mobile.music.status_delayed", fallback = "Music status delayed")
            np.playbackState == "pause" -> copyText(copy, "mobile.music.paused", fallback = "Paused")
            playing -> copyText(copy, "mobile.music.now_playing", fallback = "Now playing")
            else -> copyText(copy, "mobile.music.nothing", fallback = "Nothing playing right now")
        }
        // The location is appended after a middle dot, giving text like "Paused · <location>". It
        // is an empty string when the server sends no location.
        val where = np?.location?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        // Reactions count as enabled when the server leaves the flag null, but there must still be
        // a song.
        val canReact = hasSong && (np?.reactionsEnabled ?: true)
        // Pause/resume and skip both use canSkip, so turning skipping off also disables the
        // pause/resume button.
        val canSkip = np != null && np.connected && np.skipEnabled
        val canVolume = np != null && np.connected && np.volumeEnabled
        // Slider position: the pending value while the user is moving the
        // slider, otherwise the polled volume.
        val volSlider = pendingVolume.value ?: (np?.volume?.toFloat() ?: 50f)
        val playSomethingOptions = np?.playSomethingOptions.orEmpty()
        // The saved preset is matched against the options in the latest snapshot. If it is gone,
        // the first option is used, and with no options at all the play-something row is hidden.
        val selectedPlaySomething = playSomethingOptions
            .firstOrNull { it.preset == selectedPlaySomethingPreset.value }
            ?: playSomethingOptions.firstOrNull()

        // An album-art slot used by both layouts. The caller supplies the size and aspect ratio
        // through the modifier.
        val albumArt: @Composable (Modifier) -> Unit = { modifier ->
            Box(
                modifier = modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                val artUrl = np?.albumArtUrl
                if (artUrl.isNullOrBlank()) {
                    // The fallback tile shows the first letter of the trimmed title in upper case.
                    // It shows S when there is no title or the trimmed title is empty.
                    val initial = np?.title?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "S"
                    Text(
                        initial,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Black,
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    AsyncImage(
                        model = artUrl,
                        contentDescription = copyText(copy, "mobile.music.album_art", fallback = "Album art"),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }

        // A control column shared by both layouts. The compact flag centres the text, shrinks the
        // title, adds vertical padding and adds a bottom spacer.
        val controls: @Composable (Boolean) -> Unit = { compact ->
            val verticalPadding = if (compact) 16.dp else 0.dp
            val spacing = if (compact) 12.dp else 18.dp
            Column(
                modifier = Modifier.padding(horizontal = SponicaSpacing.step4, vertical = verticalPadding),
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalAlignment = if (compact) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = title ?: "—",
                        fontSize = if (compact) 26.sp else 34.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = if (compact) 30.sp else 38.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = if (compact) TextAlign.Center else TextAlign.Start,
                        maxLines = if (compact) 2 else 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    artist?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            fontSize = 17.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = if (compact) TextAlign.Center else TextAlign.Start,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // The status line appears when there is a song or when the state label is not
                    // blank. The location suffix is glued straight onto the label.
                    if (hasSong || stateLabel.isNotBlank()) {
                        Text(
                            "$stateLabel$where",
                            fontSize = 14.sp,
                            lineHeight = 18.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = if (compact) TextAlign.Center else TextAlign.Start,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // The context line is drawn only when a context name exists, whether it came
                    // from the server or from the album fallback.
                    if (!playbackContextName.isNullOrBlank()) {
                        Text(
                            playbackContextLabel(copy, playbackContextType, playbackContextName),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Dislike is laid out first, then like. Each button sends its own action
                    // string and is highlighted when that string equals myReaction.
                    for (action in listOf("dislike", "like")) {
                        val isLike = action == "like"
                        val label = if (isLike) {
                            copyText(copy, "mobile.music.like", fallback = "Like")
                        } else {
                            copyText(copy, "mobile.music.dislike", fallback = "Dislike")
                        }
                        // The comparison reads the snapshot, which already holds the optimistic
                        // reaction, so the highlight moves as soon as the button is tapped.
                        val active = np?.myReaction == action
                        // Both verdict buttons are disabled while any verdict is pending, not only
                        // the one that was tapped.
                        OutlinedButton(
                            onClick = {
                                react(
                                    scope,
                                    verdictBusy,
                                    nowPlaying,
                                    verdictRollback,
                                    busy,
                                    copy,
                                    client,
                                    refreshAuthToken,
                                    activeToken,
                                    context,
                                    likedSongs,
                                    likedSongsShareUrl,
                                    action,
                                )
                            },
                            enabled = canReact && !verdictBusy.value,
                            modifier = Modifier.height(52.dp).weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                            colors = if (active) {
                                // The active like button is filled with primaryContainer and the
                                // active dislike button with errorContainer. Inactive buttons keep
                                // the default outlined colours.
                                ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (isLike) {
                                        MaterialTheme.colorScheme.primaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.errorContainer
                                    },
                                )
                            } else {
                                ButtonDefaults.outlinedButtonColors()
                            },
                        ) {
                            Icon(
                                if (isLike) Icons.Filled.ThumbUp else Icons.Filled.ThumbDown,
                                contentDescription = null,
                                modifier = Modifier.size(19.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                label,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }

                if (selectedPlaySomething != null) {
                    // The menu's open state is remembered inside this if block, so it resets
                    // whenever the row leaves the composition and comes back.
                    var expanded by remember { mutableStateOf(false) }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Starts the selected preset. It shares the busy flag with the playback
                        // and volume commands, so all of them disable together.
                        Button(
                            onClick = {
                                playSomething(
                                    scope,
                                    busy,
                                    copy,
                                    client,
                                    refreshAuthToken,
                                    activeToken,
                                    context,
                                    nowPlaying,
                                    selectedPlaySomething.preset,
                                    selectedPlaySomething.label,
                                )
                            },
                            enabled = !busy.value,
                            modifier = Modifier.weight(1f),
                            shape = SponicShapes.button,
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                        ) {
                            Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                copyText(copy, "mobile.music.play_something", fallback = "Play something"),
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                        Box(Modifier.weight(1f)) {
                            OutlinedButton(
                                onClick = { expanded = true },
                                enabled = !busy.value,
                                modifier = Modifier.fillMaxWidth(),
                                shape = SponicShapes.button,
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    selectedPlaySomething.label,
                                    modifier = Modifier.weight(1f),
                                    textAlign = TextAlign.Start,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                                Icon(Icons.Filled.ExpandMore, contentDescription = null, modifier = Modifier.size(20.dp))
                            }
                            DropdownMenu(
                                expanded = expanded,
                                onDismissRequest = { expanded = false },
                            ) {
                                // Choosing an option saves its preset to prefs, so the choice
                                // survives restarts, and then closes the menu.
                                playSomethingOptions.forEach { option ->
                                    DropdownMenuItem(
                                        text = { Text(option.label, overflow = TextOverflow.Ellipsis) },
                                        onClick = {
                                            selectedPlaySomethingPreset.value = option.preset
                                            prefs.edit().putInt(PREF_MUSIC_PLAY_SOMETHING_PRESET, option.preset).apply()
                                            expanded = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                }

                // The label follows the polled state. It says Resume whenever the screen is not in
                // the playing state, including when disconnected.
                val pauseResumeLabel = if (playing) {
                    copyText(copy, "mobile.music.pause", fallback = "Pause")
                } else {
                    copyText(copy, "mobile.music.resume", fallback = "Resume")
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Pause and resume both send the play_pause action. The result flags in react
                    // decide which toast appears.
                    Button(
                        onClick = {
                            react(
                                scope,
                                verdictBusy,
                                nowPlaying,
                                verdictRollback,
                                busy,
                                copy,
                                client,
                                refreshAuthToken,
                                activeToken,
                                context,
                                likedSongs,
                                likedSongsShareUrl,
                                "play_pause",
                            )
                        },
                        enabled = canSkip && !busy.value,
                        shape = SponicShapes.button,
                        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 12.dp),
                    ) {
                        // The spinner replaces the icon here whenever any busy command is running,
                        // including a skip, a volume change or play-something.
                        if (busy.value) {
                            CircularProgressIndicator(
                                Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                        } else {
                            Icon(
                                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(pauseResumeLabel)
                    }
                    Spacer(Modifier.width(14.dp))
                    // Skip sends the skip action through the same react path, and on success a
                    // fresh now-playing poll follows right away.
                    Button(
                        onClick = {
                            react(
                                scope,
                                verdictBusy,
                                nowPlaying,
                                verdictRollback,
                                busy,
                                copy,
                                client,
                                refreshAuthToken,
                                activeToken,
                                context,
                                likedSongs,
                                likedSongsShareUrl,
                                "skip",
                            )
                        },
                        enabled = canSkip && !busy.value,
                        shape = SponicShapes.button,
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                    ) {
                        Icon(Icons.Filled.SkipNext, contentDescription = null, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            copyText(copy, "mobile.music.skip", fallback = "Skip"),
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }

                // The slider range comes from the snapshot and is 0 to 100 when the server gives
                // no limits.
                val minVol = (np?.minVolume ?: 0).toFloat()
                val maxVol = (np?.maxVolume ?: 100).toFloat()
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            copyText(copy, "mobile.music.volume", fallback = "Volume"),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Example: a slider value of 37.6 shows as 37 while volume control is on,
                        // but as "38 (last)" when control is off and a song exists. toInt
                        // truncates, while round rounds to nearest.
                        Text(
                            when {
                                canVolume -> "${volSlider.toInt()}"
                                hasSong -> "${Math.round(volSlider)} (last)"
                                else -> "—"
                            },
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Dragging only updates pendingVolume locally. The volume command goes out
                    // once, when the drag ends.
                    Slider(
                        value = volSlider,
                        onValueChange = {
                            if (canVolume && !busy.value) {
                                // Values are clamped into the server's range before they are
                                // shown.
                                pendingVolume.value = it.coerceIn(minVol, maxVol)
                            }
                        },
                        onValueChangeFinished = {
                            if (canVolume && !busy.value) {
                                // Uses the pending value, or the displayed one, truncated and
                                // clamped again. Example: a pending value of 42.8 with a 0 to 60
                                // range becomes 42 and is sent as volume:42.
                                val level = (pendingVolume.value ?: volSlider).toInt()
                                    .coerceIn(minVol.toInt(), maxVol.toInt())
                                react(
                                    scope,
                                    verdictBusy,
                                    nowPlaying,
                                    verdictRollback,
                                    busy,
                                    copy,
                                    client,
                                    refreshAuthToken,
                                    activeToken,
                                    context,
                                    likedSongs,
                                    likedSongsShareUrl,
                                    "volume:$level",
                                )
                            }
                        },
                        valueRange = minVol..maxVol,
                        enabled = canVolume && !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The liked list sits below the controls in both layouts. Opening a song and
                // sharing the list are handed to the intent helpers, which show a toast on
                // failure.
                LikedSongsSection(
                    songs = likedSongs.value,
                    listShareUrl = likedSongsShareUrl.value,
                    copyStrings = copy,
                    onShareList = { shareLikedSongs(copy, context, it) },
                    onOpenSong = { openExternalUrl(copy, context, it) },
                )
                // Extra space at the bottom of the compact column only.
                if (compact) {
                    Spacer(Modifier.height(120.dp))
                }
            }
        }

        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            // Widths under 640dp get a stacked, scrolling layout with 16:9 art above the controls.
            // Wider screens place square art beside the controls, splitting the width 42 to 58.
            val compact = maxWidth < 640.dp
            if (compact) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                ) {
                    albumArt(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                    controls(true)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    albumArt(Modifier.weight(0.42f).aspectRatio(1f))
                    Column(
                        modifier = Modifier.weight(0.58f).verticalScroll(rememberScrollState()),
                    ) {
                        controls(false)
                    }
                }
            }
        }
    }
}

/**
 * Builds the 'Songs you liked' section for the Music player. Renders a share
 * action header and a row per song (art + title + artist + date). Tapping a
 * row opens the song's share link.
 */
@Composable
internal fun LikedSongsSection(
    songs: List<LikedSong>,
    listShareUrl: String?,
    copyStrings: Map<String, String>,
    onShareList: (String) -> Unit,
    onOpenSong: (String) -> Unit,
) {
    // Nothing is drawn, not even the heading or its top spacer, while the list is empty.
    if (songs.isEmpty()) return
    val sectionTitle = copyText(copyStrings, "mobile.music.liked_songs", fallback = "Songs you liked")
    val shareLabel = copyText(copyStrings, "mobile.music.share_liked_songs", fallback = "Share liked songs")
    val openLabel = copyText(copyStrings, "mobile.music.open_spotify", fallback = "Open in Spotify")
    Spacer(Modifier.height(SponicaSpacing.step6))
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                sectionTitle.uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The Share button is shown only when the list URL is not blank.
            if (!listShareUrl.isNullOrBlank()) {
                OutlinedButton(
                    onClick = { onShareList(listShareUrl) },
                    shape = SponicShapes.button,
                ) {
                    Icon(Icons.Filled.Share, contentDescription = shareLabel, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        copyText(copyStrings, "mobile.music.share", fallback = "Share"),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        for (song in songs) {
            // Rows whose shareUrl is blank cannot be clicked. The others pass the URL to
            // onOpenSong.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = song.shareUrl.isNotBlank()) { onOpenSong(song.shareUrl) }
                    .padding(vertical = SponicaSpacing.step1),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // Each row shows its art when a URL exists and a music-note icon otherwise.
                    if (!song.albumArtUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = song.albumArtUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Icon(
                            Icons.Filled.MusicNote,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        song.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    song.artist?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                    // addedAt is preferred over likedAt. The date line is left out when both are
                    // missing or blank.
                    val addedAt = song.addedAt ?: song.likedAt
                    formatLikedSongDate(addedAt)?.let { label ->
                        Text(
                            copyText(copyStrings, "mobile.music.added_date", mapOf("date" to label), "Added {date}"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                Icon(
                    Icons.Filled.OpenInNew,
                    contentDescription = openLabel,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Turns a timestamp with an offset into a calendar date in the device's zone and locale. Because
 * it first shifts the value into the device zone, a time near midnight can land on the
 * neighbouring day.
 */
private fun formatLikedSongDate(value: String?): String? {
    if (value.isNullOrBlank()) return null
    return try {
        val parsed = OffsetDateTime.parse(value)
        val zone = ZoneId.systemDefault()
        val date = parsed.atZoneSameInstant(zone).toLocalDate()
        date.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()))
    } catch (_: Exception) {
        // Input that cannot be parsed falls back to its first ten characters when it has at least
        // ten, so a plain yyyy-MM-dd value is shown unformatted. Shorter input gives null.
        val candidate = value.take(10)
        if (candidate.length == 10) candidate else null
    }
}

/**
 * Puts a type label in front of the context name. An unknown or null type gets the generic
 * "Playing from" label.
 */
internal fun playbackContextLabel(
    copyStrings: Map<String, String>,
    contextType: String?,
    contextName: String,
): String {
    val label = when (contextType) {
        "playlist" -> copyText(copyStrings, "mobile.music.playlist", fallback = "Playlist")
        "album" -> copyText(copyStrings, "mobile.music.album", fallback = "Album")
        else -> copyText(copyStrings, "mobile.music.playing_from", fallback = "Playing from")
    }
    return "$label · $contextName"
}

/**
 * Opens the URL in whatever app handles ACTION_VIEW. A null or blank URL gives a "no link" toast
 * instead of an intent.
 */
internal fun openExternalUrl(copyStrings: Map<String, String>, context: Context, url: String?) {
    val target = url?.takeIf { it.isNotBlank() }
    if (target == null) {
        toast(context, copyText(copyStrings, "mobile.music.no_link", fallback = "No link available."))
        return
    }
    try {
        // startActivity throws when no app can handle the intent, and that case is turned into an
        // error toast.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
    } catch (_: Exception) {
        toast(context, copyText(copyStrings, "mobile.music.open_link_error", fallback = "Could not open the link."))
    }
}

/**
 * Offers the list URL as plain text through the system share chooser. The same localized title
 * serves as both the subject and the chooser title.
 */
internal fun shareLikedSongs(copyStrings: Map<String, String>, context: Context, url: String?) {
    val target = url?.takeIf { it.isNotBlank() }
    if (target == null) {
        toast(context, copyText(copyStrings, "mobile.music.no_link", fallback = "No link available."))
        return
    }
    val title = copyText(copyStrings, "mobile.music.share_liked_songs", fallback = "Share liked songs")
    // Only the URL itself goes into the text extra, with no extra wording around it.
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, target)
    }
    try {
        context.startActivity(Intent.createChooser(sendIntent, title))
    } catch (_: Exception) {
        toast(context, copyText(copyStrings, "mobile.music.share_error", fallback = "Could not share the link."))
    }
}

/**
 * Example: myReaction is like, with 5 likes and 2 dislikes. Tapping dislike first removes the like
 * (likes 4), then sets dislike and adds one (dislikes 3). Tapping like instead clears the
 * reaction, giving likes 4 and myReaction null. Decrements never go below zero.
 */
private fun applyOptimisticVerdict(nowPlaying: MutableState<NowPlaying?>, action: String) {
    // With no snapshot there are no counts to adjust, and the request still goes out.
    val current = nowPlaying.value ?: return
    val previous = current.myReaction
    var likes = current.likes
    var dislikes = current.dislikes
    if (previous == "like") likes = (likes - 1).coerceAtLeast(0)
    if (previous == "dislike") dislikes = (dislikes - 1).coerceAtLeast(0)
    val next = if (previous == action) null else action
    if (next == "like") likes += 1
    if (next == "dislike") dislikes += 1
    nowPlaying.value = current.copy(likes = likes, dislikes = dislikes, myReaction = next)
}

private fun react(
    scope: CoroutineScope,
    verdictBusy: MutableState<Boolean>,
    nowPlaying: MutableState<NowPlaying?>,
    verdictRollback: MutableState<NowPlaying?>,
    busy: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    client: MusicClient,
    refresh: suspend () -> String?,
    activeToken: MutableState<String?>,
    context: Context,
    likedSongs: MutableState<List<LikedSong>>,
    likedSongsShareUrl: MutableState<String?>,
    action: String,
) {
    // Verdicts and other commands use different busy flags and different follow-up work once the
    // request ends.
    val isVerdict = action == "like" || action == "dislike"
    if (isVerdict) {
        // A second verdict tap while one is pending is dropped, not queued.
        if (verdictBusy.value) return
        // The rollback copy must be taken before the optimistic edit, or the error path would
        // restore the edited values.
        verdictRollback.value = nowPlaying.value
        // Setting verdictBusy before the edit also tells the polling loop to keep the edited
        // counts for the same play.
        verdictBusy.value = true
        applyOptimisticVerdict(nowPlaying, action)
    } else {
        if (busy.value) return
        busy.value = true
    }
    // The busy flags are cleared only after all result handling is done, including the follow-up
    // liked-songs or now-playing request.
    scope.launch {
        when (val r = reactWithRefresh(refresh, activeToken) { token -> client.react(token, action) }) {
            is ReactResult.Error -> {
                if (isVerdict) {
                    val rollback = verdictRollback.value
                    val cur = nowPlaying.value
                    // Rollback happens only when the current song is the one the verdict started
                    // on, or when that snapshot had no playLogId. If a poll has already moved to a
                    // new song, the old counts are not written over it.
                    if (rollback != null && (rollback.playLogId == null || cur?.playLogId == rollback.playLogId)) {
                        nowPlaying.value = rollback
                    }
                }
                // Auth errors are checked first, so a 401 shows the sign-in message whatever its
                // errorCode is. Then 429 maps to the rate-limit text, and two known codes map to
                // "turned off" texts.
                val msg = when {
                    isAuthError(r.statusCode, r.errorCode) ->
                        copyText(copyStrings, "mobile.music.sign_in_again", fallback = "Sign in again to use music controls.")
                    r.statusCode == 429 -> copyText(copyStrings, "mobile.music.rate_limited", fallback = "Easy there - try again in a moment.")
                    r.errorCode == "skip_disabled" -> copyText(copyStrings, "mobile.music.skip_off", fallback = "Skip is turned off right now.")
                    r.errorCode == "reactions_disabled" -> copyText(copyStrings, "mobile.music.reactions_off", fallback = "Reactions are turned off right now.")
                    else -> copyText(copyStrings, "mobile.music.error", fallback = "Could not do that right now.")
                }
                toast(context, msg)
            }
            is ReactResult.Ok -> {
                // At most one toast appears, for the first true flag in the order skipped,
                // resumed, paused, quiet. Verdicts and volume changes show none.
                when {
                    r.skipped ->
                        toast(context, copyText(copyStrings, "mobile.music.skipping", fallback = "Skipping to the next song..."))
                    r.resumed -> toast(context, copyText(copyStrings, "mobile.music.resuming", fallback = "Resuming..."))
                    r.paused -> toast(context, copyText(copyStrings, "mobile.music.paused", fallback = "Paused"))
                    // The quiet toast falls back to 10 minutes when the server leaves minutes
                    // null.
                    r.quiet -> toast(
                        context,
                        copyText(
                            copyStrings,
                            "mobile.music.quiet_on",
                            fallback = "Quiet for ${r.minutes ?: 10} minutes",
                        ),
                    )
                    else -> {}
                }
                val nextLikes = r.likes
                val nextDislikes = r.dislikes
                // Server counts are applied only when both are present. Otherwise the optimistic
                // values stay until a poll replaces them after verdictBusy clears.
                if (isVerdict && nextLikes != null && nextDislikes != null) {
                    val rollback = verdictRollback.value
                    val cur = nowPlaying.value
                    // Example: rollback and current both have playLogId 7, so the server counts
                    // replace the optimistic ones. If the current song is 8, they are skipped. A
                    // null current snapshot stays null.
                    if (rollback?.playLogId == null || cur?.playLogId == rollback.playLogId) {
                        nowPlaying.value = cur?.copy(
                            likes = nextLikes,
                            dislikes = nextDislikes,
                            myReaction = r.myReaction,
                        )
                    }
                    // A changed verdict can add or remove a liked song, so the list reloads right
                    // away.
                    refreshLikedSongs(client, refresh, activeToken, likedSongs, likedSongsShareUrl)
                } else if (!isVerdict) {
                    // Other commands are followed by an immediate poll, so the screen shows the
                    // new state without waiting for the loop. On error the old snapshot is kept.
                    when (val np = nowPlayingWithRefresh(client, refresh, activeToken)) {
                        is NowResult.Ok -> nowPlaying.value = np.data
                        is NowResult.Error -> Unit
                    }
                }
            }
        }
        // The rollback is cleared first, so a later verdict starts without a leftover snapshot.
        // Clearing verdictBusy then lets polls overwrite the counts again.
        if (isVerdict) {
            verdictRollback.value = null
            verdictBusy.value = false
        } else {
            busy.value = false
        }
    }
}

/**
 * Asks the server to start a preset. It is guarded by the same busy flag as the playback commands,
 * so it cannot overlap skip, pause/resume or volume.
 */
private fun playSomething(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    client: MusicClient,
    refresh: suspend () -> String?,
    activeToken: MutableState<String?>,
    context: Context,
    nowPlaying: MutableState<NowPlaying?>,
    preset: Int,
    label: String,
) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        // The wrapper's retry applies here too, so an expired token is refreshed once before the
        // request is counted as failed.
        when (reactWithRefresh(refresh, activeToken) { token -> client.playSomething(token, preset) }) {
            is ReactResult.Ok -> {
                // The label is inserted only into the English fallback. A translated string for
                // this key ignores it.
                toast(context, copyText(copyStrings, "mobile.music.starting", fallback = "Starting $label..."))
                when (val np = nowPlayingWithRefresh(client, refresh, activeToken)) {
                    is NowResult.Ok -> nowPlaying.value = np.data
                    is NowResult.Error -> Unit
                }
            }
            is ReactResult.Error -> toast(
                context,
                copyText(copyStrings, "mobile.music.play_something_error", fallback = "Could not start that right now."),
            )
        }
        // busy is cleared on both success and error, once the follow-up poll has finished.
        busy.value = false
    }
}

/**
 * Every message on this screen uses the short toast duration.
 */
private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Preference key for the last chosen play-something preset. It is read when the screen starts and
 * written when an option is chosen.
 */
private const val PREF_MUSIC_PLAY_SOMETHING_PRESET = "music_play_something_preset"

/**
 * The music controls panel's entry to [react]: the same action words, with the panel's state
 * holders under their panel names.
 */
internal fun reactOnServer(
    scope: CoroutineScope,
    action: String,
    verdictBusyState: MutableState<Boolean>,
    nowPlayingState: MutableState<NowPlaying?>,
    verdictRollbackState: MutableState<NowPlaying?>,
    busyState: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    client: MusicClient,
    refreshAuthToken: suspend () -> String?,
    activeTokenState: MutableState<String?>,
    context: Context,
    likedSongsState: MutableState<List<LikedSong>>,
    likedSongsShareUrlState: MutableState<String?>,
) = react(
    scope, verdictBusyState, nowPlayingState, verdictRollbackState, busyState, copyStrings, client,
    refreshAuthToken, activeTokenState, context, likedSongsState, likedSongsShareUrlState, action,
)

/** The music controls panel's entry to [playSomething]. */
internal fun playSomethingOnServer(
    scope: CoroutineScope,
    preset: Int,
    label: String,
    busyState: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    client: MusicClient,
    refreshAuthToken: suspend () -> String?,
    activeTokenState: MutableState<String?>,
    context: Context,
    nowPlayingState: MutableState<NowPlaying?>,
) = playSomething(
    scope, busyState, copyStrings, client, refreshAuthToken, activeTokenState, context,
    nowPlayingState, preset, label,
)

/**
 * Sends the volume the panel's slider ended on, with the screen's single token retry; a failure
 * shows the same error toasts as the other commands.
 */
internal suspend fun applyMusicVolumeOnServer(
    percent: Int,
    copyStrings: Map<String, String>,
    client: MusicClient,
    refreshAuthToken: suspend () -> String?,
    activeTokenState: MutableState<String?>,
    context: Context,
) {
    val r = reactWithRefresh(refreshAuthToken, activeTokenState) { token -> client.setVolume(token, percent) }
    if (r is ReactResult.Error) {
        toast(
            context,
            when {
                isAuthError(r.statusCode, r.errorCode) ->
                    copyText(copyStrings, "mobile.music.sign_in_again", fallback = "Sign in again to use music controls.")
                r.statusCode == 429 -> copyText(copyStrings, "mobile.music.rate_limited", fallback = "Easy there - try again in a moment.")
                else -> copyText(copyStrings, "mobile.music.error", fallback = "Could not do that right now.")
            },
        )
    }
}
