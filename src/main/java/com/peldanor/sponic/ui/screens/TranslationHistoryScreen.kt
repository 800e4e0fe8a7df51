/*
 * Shows the user's saved translation sessions and, after a tap, the segments of one session, with
 * all data fetched through SubtitleClient. TranslationHistoryScreen holds all the state. It loads
 * the session list once, then renders a spinner, an empty notice or a LazyColumn of SessionCard
 * items. Tapping a card fetches that session's detail, and a non-null result swaps the whole
 * screen for SessionDetailView until its back action clears the selection. Every visible string
 * goes through copyText with a key and an English fallback, and ISO-style timestamps are parsed as
 * UTC and reformatted in the device locale.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.TranslationSession
import com.peldanor.sponic.model.TranslationSessionDetail
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Entry composable for the history screen. onBack leaves the screen from the list view, while the
 * detail view's back arrow only returns to the list. The same topBarActions and its copyStrings
 * map are handed to both the list and detail app bars.
 */
@Composable
fun TranslationHistoryScreen(
    client: SubtitleClient,
    topBarActions: SponicaTopBarActions,
    onBack: () -> Unit,
) {
    // Holds the fetched sessions. It is remembered at the top level, so it survives switching to
    // the detail view and back without another fetch.
    var sessions by remember { mutableStateOf<List<TranslationSession>>(emptyList()) }
    // Starts true so the spinner shows from the first frame until the initial fetch assigns
    // sessions.
    var isLoading by remember { mutableStateOf(true) }
    // When non-null, the entire Scaffold below is replaced by SessionDetailView. Setting it back
    // to null restores the list.
    var selectedSession by remember { mutableStateOf<TranslationSessionDetail?>(null) }
    // A single flag shared by every card. While any detail fetch is running, all cards are
    // disabled, which keeps a second tap from starting an overlapping fetch.
    var isLoadingDetail by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val cs = topBarActions.copyStrings

    // Local shorthand that fixes the copy map, so call sites pass only a key and an English
    // fallback.
    fun t(key: String, fallback: String): String = copyText(cs, key, fallback = fallback)

    // Load sessions on mount
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once while this composable stays in composition.
        // Opening and closing the detail view only switches branches, so the list is not reloaded.
        sessions = client.getSessions()
        isLoading = false
    }

    // Detail takes precedence over the loading and empty states, because this check comes before
    // the Scaffold branch.
    if (selectedSession != null) {
        // Show the selected session instead of the list
        SessionDetailView(
            session = selectedSession!!,
            topBarActions = topBarActions,
            copyStrings = cs,
            onBack = { selectedSession = null },
        )
    } else {
        Scaffold(
            topBar = {
                SponicaTopAppBar(
                    title = t("mobile.translation_history.title", "Translation History"),
                    topBarActions = topBarActions,
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                Icons.Filled.ArrowBack,
                                contentDescription = t("mobile.nav.back", "Back"),
                            )
                        }
                    },
                )
            },
        ) { padding ->
            if (isLoading) {
                // Shown only while the initial fetch is pending. Scaffold padding is applied so
                // the spinner is centred below the top bar.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else if (sessions.isEmpty()) {
                // Empty state, reached only after loading finishes with a list that has no
                // entries.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.Translate,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(SponicaSpacing.step3))
                        Text(
                            t("mobile.translation_history.empty", "No translation sessions yet"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(SponicaSpacing.step1))
                        Text(
                            t("mobile.translation_history.empty_hint", "Sessions are saved when you use Speak + View"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            } else {
                // Content padding insets the first and last cards, and spacedBy separates
                // neighbouring cards.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(SponicaSpacing.step4),
                    verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                ) {
                    // Keys come from session.id, so each card keeps its state when the list
                    // changes. LazyColumn throws if two sessions share an id.
                    items(
                        items = sessions,
                        key = { it.id },
                    ) { session ->
                        SessionCard(
                            session = session,
                            copyStrings = cs,
                            isLoading = isLoadingDetail,
                            onClick = {
                                scope.launch {
                                    // The flag is raised before the request and lowered after it
                                    // returns. Cards stay disabled for exactly the duration of the
                                    // fetch.
                                    isLoadingDetail = true
                                    val detail = client.getSessionDetail(session.id)
                                    isLoadingDetail = false
                                    // A null detail leaves the list on screen with no message.
                                    // Only a successful result opens the detail view.
                                    if (detail != null) {
                                        selectedSession = detail
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one tappable session summary: its start time, a metadata line with segment count,
 * duration and engine, and the language codes in upper case. Parsed values are remembered and
 * keyed on the timestamps, so recomposition does not re-parse them. isLoading disables the click
 * so taps are ignored while a detail fetch is in flight.
 */
@Composable
private fun SessionCard(
    session: TranslationSession,
    copyStrings: Map<String, String>,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // Unlike the screen-level helper, this one accepts placeholder args. The metadata line needs
    // them to fill {count}, {duration} and {engine}.
    fun t(key: String, fallback: String, args: Map<String, String> = emptyMap()): String =
        copyText(copyStrings, key, args, fallback)

    // Output format for the start time, remembered once and using the device's default locale for
    // month names.
    val dateFormat = remember { SimpleDateFormat("MMM d, yyyy  HH:mm", Locale.getDefault()) }
    // Fractional seconds and a trailing Z are cut off before parsing. For example,
    // "…T10:15:30.250Z" becomes "…T10:15:30", which matches the pattern exactly, and the result is
    // read as UTC. If parsing throws, the card falls back to the text before "T", which is the raw
    // date part.
    val startDate = remember(session.started_at) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(session.started_at.substringBefore(".").substringBefore("Z"))
            dateFormat.format(date ?: Date())
        } catch (e: Exception) {
            session.started_at.substringBefore("T")
        }
    }
    // Recomputed only when either timestamp changes. Both values go through the same truncation
    // and UTC parsing as the start date, and any exception yields a dash.
    val duration = remember(session.started_at, session.ended_at) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val start = sdf.parse(session.started_at.substringBefore(".").substringBefore("Z"))
            // A null ended_at leaves end null, which routes to the "ongoing" label below instead
            // of a duration.
            val end = session.ended_at?.let { sdf.parse(it.substringBefore(".").substringBefore("Z")) }
            if (start != null && end != null) {
                // Milliseconds are integer-divided down to whole seconds, then split into minutes
                // and remainder. A 125 000 ms gap gives 125 s, which shows as "2m 5s". Minutes are
                // never rolled up into hours.
                val diffSec = ((end.time - start.time) / 1000).toInt()
                val mins = diffSec / 60
                val secs = diffSec % 60
                "${mins}m ${secs}s"
            } else {
                t("mobile.translation_history.duration_ongoing", "ongoing")
            }
        } catch (e: Exception) { "—" }
    }

    // The whole card is the click target. Its enabled state follows the shared loading flag passed
    // in from the screen.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isLoading) { onClick() },
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SponicaSpacing.step4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Translate,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(SponicaSpacing.step3))
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    startDate,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(2.dp))
                // The template's placeholders are filled from the map. A session with 12 segments,
                // duration "2m 5s" and a null engine renders as "12 segments · 2m 5s · —".
                Text(
                    t(
                        "mobile.translation_history.session_meta",
                        "{count} segments · {duration} · {engine}",
                        mapOf(
                            "count" to session.segment_count.toString(),
                            "duration" to duration,
                            "engine" to (session.engine ?: "—"),
                        ),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The language row is omitted entirely when the list is empty, so no blank line is
                // left behind.
                if (session.languages.isNotEmpty()) {
                    Text(
                        session.languages.joinToString(", ") { it.uppercase() },
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen view of one session's segments, each showing the recognised text, every translation
 * target and a time of day. It has its own Scaffold and top bar, whose back arrow calls onBack to
 * return to the list. startDate is computed here with the same parsing rules as in SessionCard,
 * but nothing in this view displays it.
 */
@Composable
private fun SessionDetailView(
    session: TranslationSessionDetail,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    onBack: () -> Unit,
) {
    fun t(key: String, fallback: String, args: Map<String, String> = emptyMap()): String =
        copyText(copyStrings, key, args, fallback)

    // Device-locale formats, remembered once. timeFormat renders each segment's clock time.
    val dateFormat = remember { SimpleDateFormat("MMM d, yyyy  HH:mm", Locale.getDefault()) }
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    val startDate = remember(session.started_at) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(session.started_at.substringBefore(".").substringBefore("Z"))
            dateFormat.format(date ?: Date())
        } catch (e: Exception) {
            session.started_at.substringBefore("T")
        }
    }

    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = t("mobile.translation_history.detail_title", "Session Detail"),
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = t("mobile.nav.back_to_sessions", "Back to sessions"),
                        )
                    }
                },
            )
        },
    ) { padding ->
        if (session.segments.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    t("mobile.translation_history.no_segments", "No segments in this session"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(SponicaSpacing.step4),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
            ) {
                // Segment ids alone may repeat, so the list index is appended to make every key
                // unique. A segment with id 7 at position 3 gets the key "7_3".
                itemsIndexed(
                    items = session.segments,
                    key = { idx, seg -> "${seg.id}_$idx" },
                ) { _, segment ->
                    val actualTs = try {
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        val date = sdf.parse(segment.timestamp.substringBefore(".").substringBefore("Z"))
                        timeFormat.format(date ?: Date())
                    } catch (e: Exception) {
                        segment.timestamp.substringBefore("T")
                    }

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(SponicaSpacing.step3),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Weight 1f lets the text column take all width left over after
                                // the timestamp on the right.
                                Column(
                                    modifier = Modifier.weight(1f),
                                ) {
                                    // Recognition source (original)
                                    val sourceLabel = segment.source_name?.let { t("mobile.translation_history.spoken_label", "Spoken ({name})", mapOf("name" to it)) } ?: t("mobile.translation_history.spoken", "Spoken")
                                    Text(
                                        sourceLabel,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    Text(
                                        segment.recognition_text,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )

                                    Spacer(Modifier.height(SponicaSpacing.step1))

                                    // All translation targets
                                    segment.targets.forEach { target ->
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            Text(
                                                "${target.lang.uppercase()}: ",
                                                fontWeight = FontWeight.Bold,
                                                color = MaterialTheme.colorScheme.primary,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                            Text(
                                                target.text,
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                        }
                                    }
                                }
                                // Kept outside the weighted column, so the time stays pinned to
                                // the top-right of the card however long the text runs.
                                Text(
                                    actualTs,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
