/*
 * Lists the recordings kept in the directory returned by RecordingsStorage.forUser, as cards with
 * play/stop, share and delete actions, or an empty-state message when there are none.
 * RecordingsScreen loads the list once from the JSON sidecar files on the IO dispatcher through
 * loadRecordings and keeps it in remembered state. That state also holds the id of the card now
 * playing, the recording waiting for delete confirmation and one shared MediaPlayer. RecordingCard
 * holds no state of its own: it draws what it is given and calls back into the screen. Sharing
 * passes the audio file to other apps through shareFile, and every visible string is looked up
 * with copyText and has an English fallback.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.peldanor.sponic.audio.RecordingsStorage
import com.peldanor.sponic.auth.SecurePrefs
import com.peldanor.sponic.model.Recording
import com.peldanor.sponic.model.SyncStatus
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// RecordingsScreen
// ---------------------------------------------------------------------------

@Composable
fun RecordingsScreen(
    topBarActions: SponicaTopBarActions,
    onBack: () -> Unit,
) {
    val ctx        = LocalContext.current
    // This is remembered so the directory and SecurePrefs are resolved once while the screen stays
    // composed, not on every recomposition.
    val storageDir = remember { RecordingsStorage.forUser(ctx, SecurePrefs.open(ctx)) }

    var recordings   by remember { mutableStateOf<List<Recording>>(emptyList()) }
    var playingId    by remember { mutableStateOf<String?>(null) }
    var deleteTarget by remember { mutableStateOf<Recording?>(null) }
    // Holds at most one player at a time, because onPlay releases the previous one before it
    // creates the next.
    var mediaPlayer  by remember { mutableStateOf<MediaPlayer?>(null) }
    val copyStrings = topBarActions.copyStrings
    val gson         = remember { Gson() }

    // The Unit key means the list is loaded once, when the screen enters composition. After that
    // it changes only through the local filter in the delete dialog, so files written elsewhere
    // appear only when the screen is opened again.
    LaunchedEffect(Unit) { recordings = loadRecordings(storageDir, gson) }
    // Releases the player when the screen leaves composition, so audio stops and its native
    // resources are freed even if nothing was stopped first.
    DisposableEffect(Unit) { onDispose { mediaPlayer?.release(); mediaPlayer = null } }

    if (deleteTarget != null) {
        // The dialog is composed only while deleteTarget is non-null, which is why the !! inside
        // it holds. Confirming deletes the audio file and the sidecar whose name is found by
        // replacing ".m4a" with ".json" (rec1.m4a becomes rec1.json). It then drops the entry by
        // id from the in-memory list without reloading from disk.
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text(t(copyStrings, "mobile.recordings.delete_dialog_title", "Delete Recording")) },
            text  = { Text(t(copyStrings, "mobile.recordings.delete_dialog_message", "Delete {filename}?", mapOf("filename" to deleteTarget!!.filename))) },
            confirmButton = {
                TextButton(onClick = {
                    val rec = deleteTarget!!
                    if (playingId == rec.id) { mediaPlayer?.release(); mediaPlayer = null; playingId = null }
                    // Remove the audio file together with its metadata sidecar
                    File(storageDir, rec.filename).delete()
                    File(storageDir, rec.filename.replace(".m4a", ".json")).delete()
                    recordings = recordings.filter { it.id != rec.id }
                    deleteTarget = null
                }) { Text(t(copyStrings, "mobile.recordings.delete_confirm", "Delete")) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text(t(copyStrings, "mobile.recordings.delete_cancel", "Cancel")) }
            },
        )
    }

    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = t(copyStrings, "mobile.recordings.title", "My Recordings"),
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = t(copyStrings, "mobile.common.back", "Back"),
                        )
                    }
                },
            )
        },
    ) { padding ->
        if (recordings.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Filled.MicOff,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(SponicaSpacing.step3))
                    Text(
                        t(copyStrings, "mobile.recordings.empty", "No recordings yet"),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(SponicaSpacing.step4),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            ) {
                // Keying items by id keeps each card's identity stable, so a deleted recording
                // removes its own card and not the card that follows it.
                items(recordings, key = { it.id }) { rec ->
                    RecordingCard(
                        recording  = rec,
                        copyStrings = copyStrings,
                        isPlaying  = playingId == rec.id,
                        onPlay     = {
                            try {
                                // Releasing the old player first means that starting a second card
                                // cuts off the first. Only one recording ever sounds at a time.
                                mediaPlayer?.release()
                                MediaPlayer().also { mp ->
                                    mediaPlayer = mp
                                    mp.setDataSource(File(storageDir, rec.filename).absolutePath)
                                    // prepare() is synchronous and returns only once the file is
                                    // ready. It must finish before start().
                                    mp.prepare()
                                    // Clears playingId when the clip ends, so the card shows Play
                                    // again. The player itself stays in state until the next play
                                    // or until disposal.
                                    mp.setOnCompletionListener { playingId = null }
                                    mp.start()
                                    // playingId is set only after start() succeeds. If
                                    // setDataSource, prepare or start throws, for example on a
                                    // missing file, the catch leaves playingId null.
                                    playingId   = rec.id
                                }
                            } catch (_: Exception) { playingId = null }
                        },
                        onStop     = {
                            mediaPlayer?.apply {
                                // stop() is called only while audio is actually playing. reset()
                                // then returns the player to its idle state either way, and the
                                // next onPlay releases it.
                                if (isPlaying) stop()
                                reset()
                            }
                            playingId = null
                        },
                        onShare    = { shareFile(ctx, File(storageDir, rec.filename), t(copyStrings, "mobile.recordings.share_chooser", "Share recording")) },
                        onDelete   = { deleteTarget = rec },
                    )
                }
            }
        }
    }
}

/**
 * Screen-level lookup. It passes the key, the English fallback and any placeholder args to
 * copyText, such as filename for the "{filename}" token in the delete message.
 */
internal fun t(copyStrings: Map<String, String>, key: String, fallback: String, args: Map<String, String> = emptyMap()): String =
    copyText(copyStrings, key, args, fallback)

/** The same screen-level lookup called on the copy map itself. */
@JvmName("tOf")
internal fun Map<String, String>.t(key: String, fallback: String, args: Map<String, String> = emptyMap()): String =
    copyText(this, key, args, fallback)

// ---------------------------------------------------------------------------
// Recording card
// ---------------------------------------------------------------------------

@Composable
private fun RecordingCard(
    recording: Recording,
    copyStrings: Map<String, String>,
    isPlaying: Boolean,
    onPlay: () -> Unit,
    onStop: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    // Remembered without keys, so the pattern uses the default locale in force at first
    // composition. The date and time are separated by two spaces.
    val fmt = remember { SimpleDateFormat("MMM d, yyyy  HH:mm", Locale.getDefault()) }
    // Recomputed only when durationSeconds changes. Integer division gives minutes and the
    // remainder is zero-padded seconds, so 125 becomes "2:05" and 59 becomes "0:59".
    val duration = remember(recording.durationSeconds) {
        "%d:%02d".format(recording.durationSeconds / 60, recording.durationSeconds % 60)
    }
    // Uses decimal megabytes (1,000,000 bytes), so 2,500,000 bytes becomes "2.5 MB". Kotlin's
    // format uses the default locale, so the decimal mark may be a comma.
    val sizeStr = remember(recording.fileSizeBytes) {
        "%.1f MB".format(recording.fileSizeBytes / 1_000_000.0)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(SponicaSpacing.step4)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the text column all remaining width, which pushes the sync icon
                // to the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text       = fmt.format(Date(recording.startedAt)),
                        style      = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(2.dp))
                    // A single summary line of duration, speaker, upper-cased language code and
                    // size, separated by spaced middle dots.
                    Text(
                        text  = "$duration  ·  ${recording.speaker}  ·  ${recording.language.uppercase()}  ·  $sizeStr",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                SyncStatusIcon(recording.syncStatus)
            }

            Spacer(Modifier.height(SponicaSpacing.step2))

            Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1), verticalAlignment = Alignment.Top) {
                // A single button toggles between the two actions. The parent's isPlaying decides
                // which one runs and which icon and label are shown.
                IconButton(onClick = { if (isPlaying) onStop() else onPlay() }) {
                    Icon(
                        if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) cardText(copyStrings, "mobile.recordings.stop", "Stop")
                                             else cardText(copyStrings, "mobile.recordings.play", "Play"),
                    )
                }
                IconButton(onClick = onShare) {
                    Icon(Icons.Filled.Share, contentDescription = cardText(copyStrings, "mobile.recordings.share", "Share"))
                }
                // The weighted spacer pushes Delete to the far edge, away from Play and Share.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Delete, contentDescription = cardText(copyStrings, "mobile.recordings.delete", "Delete"))
                }
            }
        }
    }
}

/**
 * A card-level lookup that takes no placeholder args. Only the key and fallback are passed to
 * copyText.
 */
private fun cardText(copyStrings: Map<String, String>, key: String, fallback: String): String =
    copyText(copyStrings, key, fallback = fallback)

@Composable
private fun SyncStatusIcon(status: SyncStatus) {
    // The when is used as an expression over the enum with no else branch. Adding a new SyncStatus
    // value therefore stops this from compiling until it gets its own icon and tint.
    val (icon, tint) = when (status) {
        SyncStatus.SYNCED   -> Icons.Filled.CloudDone  to MaterialTheme.colorScheme.primary
        SyncStatus.UPLOADING -> Icons.Filled.CloudUpload to MaterialTheme.colorScheme.tertiary
        SyncStatus.FAILED   -> Icons.Filled.CloudOff    to MaterialTheme.colorScheme.error
        SyncStatus.PENDING  -> Icons.Filled.Cloud        to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The accessibility label is the raw enum name, not a copyText string.
    Icon(icon, contentDescription = status.name, tint = tint, modifier = Modifier.size(20.dp))
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

private suspend fun loadRecordings(dir: File, gson: Gson): List<Recording> =
    withContext(Dispatchers.IO) {
        // A missing directory yields an empty list without listing anything, so the screen shows
        // the empty state.
        if (!dir.exists()) return@withContext emptyList()
        // Only .json sidecars are read; the audio files are not opened here. A file that cannot be
        // read or parsed is dropped without error. A null listFiles result also becomes an empty
        // list. Sorting by startedAt descending puts the newest recording first.
        dir.listFiles { f -> f.extension == "json" }
            ?.mapNotNull { try { gson.fromJson(it.readText(), Recording::class.java) } catch (_: Exception) { null } }
            ?.sortedByDescending { it.startedAt }
            ?: emptyList()
    }

private fun shareFile(context: Context, file: File, chooserTitle: String) {
    try {
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared for the app. getUriForFile throws if the file lies outside that provider's
        // configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    // "audio/mp4" matches the MPEG-4 container used by the .m4a files this screen
                    // plays.
                    type = "audio/mp4"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Grants the receiving app temporary read access to the content URI. Without
                    // it, the target could not open the stream.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                chooserTitle,
            )
        )
    } catch (_: Exception) {
        // This is reached when building the content URI or starting the chooser throws. It sends a
        // plain file URI with no permission flag, and this second startActivity is not wrapped in
        // its own try.
        context.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply { type = "audio/mp4"; putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)) },
            chooserTitle,
        ))
    }
}
