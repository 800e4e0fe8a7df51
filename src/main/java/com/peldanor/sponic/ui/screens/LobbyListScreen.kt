/*
 * Loads the viewer's gatherings and shows them as a scrolling list of cards, with separate
 * loading, error and empty states. A LaunchedEffect keyed on the auth token and a refresh counter
 * clears the state, resolves a token, fetches through MyGatheringsClient and, on a token-related
 * failure, refreshes the token once and retries. A successful result is ordered by sortForLobby,
 * and each entry is drawn by GatheringCard, which sets its status and tappability from
 * is_joinable_now and lifecycle. formatWhen turns the raw date and time strings into the short
 * start text shown on cards that are not open yet.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MyGatheringsClient
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Lobby list.
 *
 * Lists the viewer's gatherings, joinable ones first. Tap a joinable
 * card to join that gathering.
 */
@Composable
fun LobbyListScreen(
    authToken: String?,
    topBarActions: SponicaTopBarActions,
    onJoin: (MyGatheringsClient.Gathering) -> Unit,
    refreshAuthToken: (suspend () -> String?) = { null },
    onBack: () -> Unit
) {
    // Null means nothing has loaded. Together with error it picks the branch rendered below: both
    // null shows the loading text.
    var gatherings by remember { mutableStateOf<List<MyGatheringsClient.Gathering>?>(null) }
    // Holds either a fixed code ("no_token", "load_failed") or the server's message, and the error
    // card shows it exactly as stored.
    var error by remember { mutableStateOf<String?>(null) }
    // Hoisted refresh trigger — bumping forces the LaunchedEffect to
    // re-fetch. Exposed to the top-bar refresh action below.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Every label on this screen and in GatheringCard is looked up in this map through copyText.
    val copyStrings = topBarActions.copyStrings
    // Each call names a copy key and passes the fallback text that copyText receives alongside it.
    fun localized(key: String, fallback: String, args: Map<String, String> = emptyMap()): String =
        copyText(copyStrings, key, args, fallback)

    // Refresh on mount AND whenever any of these change:
    //   - authToken (account switch / first sign-in)
    //   - refreshKey (user tapped the refresh action in the top bar)
    LaunchedEffect(authToken, refreshKey) {
        // Both values are reset before each fetch so refresh taps also show the loading state. A
        // leftover error would otherwise win over new data in the branch order below.
        gatherings = null
        error = null
        // A blank token counts as missing and falls through to refreshAuthToken. Its default
        // returns null, so with no usable token the effect stops with "no_token" and never touches
        // the network.
        val token = authToken?.takeIf { it.isNotBlank() }
            ?: refreshAuthToken()
            ?: run {
                error = "no_token"
                // Leaves the effect with gatherings still null, so the error branch renders.
                return@LaunchedEffect
            }
        // A fresh client is built for each fetch, and the retry below builds another.
        when (val r = MyGatheringsClient().fetch(token)) {
            is MyGatheringsClient.Result.Ok -> gatherings = sortForLobby(r.gatherings)
            is MyGatheringsClient.Result.Error -> {
                // Only auth-style failures trigger a refresh: status 401, or a message containing
                // one of these markers whatever the status. For example, a 500 whose message
                // contains "invalid_token" still counts, while a plain 404 does not.
                val recoverable = r.statusCode == 401 ||
                    r.message?.contains("invalid_token") == true ||
                    r.message?.contains("invalid_google_token") == true ||
                    r.message?.contains("missing_authorization_bearer") == true
                // The token is refreshed at most once per effect run, so a failing refresh cannot
                // loop.
                val freshToken = if (recoverable) refreshAuthToken() else null
                if (freshToken == null) {
                    // Reached when the error is not recoverable or the refresher gave no token; a
                    // null message becomes "load_failed".
                    error = r.message ?: "load_failed"
                } else {
                    // The retry's outcome is final: a second error is stored as-is, with no
                    // further refresh.
                    when (val retry = MyGatheringsClient().fetch(freshToken)) {
                        is MyGatheringsClient.Result.Ok ->
                            gatherings = sortForLobby(retry.gatherings)
                        is MyGatheringsClient.Result.Error ->
                            error = retry.message ?: "load_failed"
                    }
                }
            }
        }
    }

    // Top bar (title + refresh action) is rendered by SponicaTopAppBar.
    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = localized("mobile.lobby.title", "Active Gatherings"),
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = localized("mobile.lobby.back", "Back")
                        )
                    }
                },
                extraActions = {
                    IconButton(onClick = { refreshKey++ }) {
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = localized("mobile.lobby.refresh", "Refresh")
                        )
                    }
                }
            )
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(SponicaSpacing.step4),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            horizontalAlignment = Alignment.Start
        ) {
            // Branch order matters. Loading is tested first, and error comes before empty, so a
            // failed load with null gatherings shows the error card rather than "no gatherings".
            when {
                gatherings == null && error == null -> {
                    Text(
                        localized("mobile.lobby.loading", "Loading…"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                error != null -> {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        Column(
                            Modifier.padding(SponicaSpacing.step4),
                            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)
                        ) {
                            // This heading and the empty-state texts below are fixed English and
                            // do not go through localized.
                            Text(
                                "Couldn't load your gatherings.",
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // A delegated local var cannot be smart-cast, so orEmpty is needed
                            // even though error is known to be non-null here.
                            Text(
                                error.orEmpty(),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                // Only reached when error is null and gatherings is set, so in practice this means
                // an empty list.
                gatherings.isNullOrEmpty() -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(SponicaSpacing.step4),
                            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)
                        ) {
                            Text(
                                "No gatherings on your calendar right now.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                "Open from your phone's lobby admin to add one — then come back here to mount the room.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
                else -> {
                    // The hint appears only if at least one gathering is joinable. Because of the
                    // sort, such a gathering is always the first card.
                    if (gatherings.orEmpty().any { it.is_joinable_now() }) {
                        Text(
                            localized(
                                "mobile.lobby.join_hint",
                                "Tap to join — say \"let's start\" once everyone's there."
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Cards follow sortForLobby's order: joinable first, then earliest date and
                    // time.
                    gatherings.orEmpty().forEach { g ->
                        GatheringCard(
                            gathering = g,
                            copyStrings = copyStrings,
                            onClick = { onJoin(g) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one gathering: a status dot and label, the title, the start text when not joinable, and a
 * trailing Join button or "Not open yet" label.
 */
@Composable
private fun GatheringCard(
    gathering: MyGatheringsClient.Gathering,
    copyStrings: Map<String, String>,
    onClick: () -> Unit
) {
    val joinable = gathering.is_joinable_now()
    val isLobby = gathering.lifecycle == "lobby_open"
    fun localized(key: String, fallback: String, args: Map<String, String> = emptyMap()): String =
        copyText(copyStrings, key, args, fallback)
    // When joinable and the lifecycle is "lobby_open", the card shows "Lobby open" in primary. Any
    // other joinable gathering shows "In progress" in tertiary. Every non-joinable one shows
    // "Upcoming", whatever its lifecycle.
    val (statusLabel, statusColor) = when {
        joinable && isLobby -> localized(
            "mobile.lobby.status_lobby_open",
            "Lobby open"
        ) to MaterialTheme.colorScheme.primary
        joinable -> localized(
            "mobile.lobby.status_in_progress",
            "In progress"
        ) to MaterialTheme.colorScheme.tertiary
        else -> localized(
            "mobile.lobby.status_upcoming",
            "Upcoming"
        ) to MaterialTheme.colorScheme.onSurfaceVariant
    }
    val titleColor = if (joinable)
        MaterialTheme.colorScheme.onSurface
    else
        MaterialTheme.colorScheme.onSurfaceVariant

    // Computed for every card but only displayed on cards that are not joinable.
    val whenStr = formatWhen(gathering.event_date, gathering.event_time)

    // Only joinable cards react to taps on the whole card. The Join button calls the same onClick,
    // so both paths lead to onJoin.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (joinable) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SponicaSpacing.step4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the remaining width, which keeps the Join button or
            // status text pinned at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(statusColor)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        statusLabel,
                        color = statusColor,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(modifier = Modifier.height(SponicaSpacing.step1))
                // A null or blank label falls back to the generic title.
                Text(
                    gathering.label
                        ?.takeIf { it.isNotBlank() }
                        ?: localized("mobile.lobby.untitled", "Gathering"),
                    color = titleColor,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                if (!joinable) {
                    // "{when}" is filled with the formatted start, for example "7:30 PM". With no
                    // date or time the line reads "Not open yet", the same text as the trailing
                    // label.
                    Text(
                        whenStr?.let { localized("mobile.lobby.starts", "Starts {when}", mapOf("when" to it)) } ?: localized("mobile.lobby.not_open_yet", "Not open yet"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (joinable) {
                FilledTonalButton(onClick = onClick, shape = SponicShapes.button) {
                    Text(localized("mobile.lobby.join", "Join"))
                }
            } else {
                Text(
                    localized("mobile.lobby.not_open_yet", "Not open yet"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Returns null only when neither value is present. Otherwise it returns the formatted parts joined
 * with " · ", or the raw strings if parsing fails.
 */
private fun formatWhen(date: String?, time: String?): String? {
    if (date == null && time == null) return null
    return try {
        // The date must be in ISO form for LocalDate.parse. It is shown as an abbreviated month
        // and day, named in the default locale.
        val datePart = date?.let {
            LocalDate.parse(it).format(
                DateTimeFormatter.ofPattern("MMM d")
            )
        }
        val timePart = time?.let {
            // Keeping the first five characters drops seconds, so "19:30:00" becomes "19:30" and
            // then "7:30 PM". Shorter strings are parsed unchanged.
            val hhmm = if (it.length >= 5) it.substring(0, 5) else it
            LocalTime.parse(hhmm).format(
                DateTimeFormatter.ofPattern("h:mm a")
            )
        }
        // With only one part present, no separator is added.
        listOfNotNull(datePart, timePart).joinToString(" · ").ifBlank { null }
    } catch (e: Exception) {
        // A parse failure in either part discards both formatted parts. The raw date and the first
        // five characters of the time are shown instead.
        listOfNotNull(date, time?.take(5)).joinToString(" · ").ifBlank { null }
    }
}

/**
 * Order: joinable-first, then by date + time ascending.
 */
private fun sortForLobby(
    list: List<MyGatheringsClient.Gathering>
): List<MyGatheringsClient.Gathering> = list.sortedWith(
    compareByDescending<MyGatheringsClient.Gathering> { it.is_joinable_now() }
        .thenBy { it.event_date ?: "9999-12-31" }
        .thenBy { it.event_time ?: "99:99" }
)
