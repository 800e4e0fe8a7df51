/*
 * Builds the Calendar tab: the viewer's joined and hosted events split into an upcoming and a past
 * tab, the seats still waiting for a host's confirmation, and the calendar sync controls (Google
 * Calendar connect, disconnect and add-event, and the subscription feed). All state lives in
 * remembered MutableState holders that the load, RSVP and sync actions in the files beside this one
 * write. The list reloads when the token, the caller's reload token or the focused event change,
 * when CalendarJoinedBus asks for a soft refresh, and on return from the browser while a Google
 * link is pending. Successful loads and RSVPs also refresh the home screen's next plan.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.peldanor.sponic.Screen
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.model.SpotkaTime
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.ui.components.SponicaErrorRetry
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// Calendar tab; [eventId] expands that event once it is found, [initialTab] 0 = upcoming, 1 = past.
@Composable
internal fun CalendarScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    prefs: SharedPreferences,
    eventId: String?,
    initialTab: Int,
    reloadToken: Int,
    calendarClient: SpotkaCalendarClient,
    homeCalendarSection: MutableState<HomeSectionLoadState<HomeNextPlan?>>,
    onOpenInvitation: (String) -> Unit,
    onOpenThread: (Screen.MessageThread) -> Unit,
    onBack: () -> Unit,
) {
    // Android context for the add-to-Google toast, and passed to the load, connect, disconnect and
    // feed actions, which need it for their own UI work.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner. It is cleared either by the load action or
    // by the signed-out branch of the load effect.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // A counter per event id. Each RSVP tap bumps it, and a finished request only touches the row
    // if the counter still equals the value it captured. The load action also receives this map.
    val rsvpGeneration = remember { mutableStateOf(emptyMap<String, Int>()) }
    val events = remember { mutableStateOf(emptyList<SpotkaCalendarClient.CalendarEvent>()) }
    val listsLoaded = remember { mutableStateOf(false) }
    val pendingSeats = remember { mutableStateOf(emptyList<SpotkaCalendarClient.PendingSeat>()) }
    // Optimistic answers keyed by event id. They win over the participant's stored response in the
    // card until the request for that event finishes.
    val rsvpOverrides = remember { mutableStateOf(emptyMap<String, String>()) }
    // Event ids with an RSVP request outstanding. `rsvp` ignores taps on these, and the card
    // disables both answer buttons for them.
    val rsvpInFlight = remember { mutableStateOf(emptySet<String>()) }
    val appliedInitialExpandedEventId = remember { mutableStateOf<String?>(null) }
    val expandedEventIds = remember { mutableStateOf(emptySet<String>()) }
    // Keyed on initialTab, so a new value from the caller resets the selection. The clamp maps any
    // other number onto a tab, e.g. 5 → 1 (past) and -1 → 0 (upcoming).
    val selectedTab = remember(initialTab) { mutableStateOf(initialTab.coerceIn(0, 1)) }
    val viewerId = remember { mutableStateOf<String?>(null) }
    // Reminder defaults: 60 minutes, push on, email off. All four reminder holders are written by
    // the load action. In this file only reminderMinutes is read, by the add-to-Google call.
    val reminderMinutes = remember { mutableStateOf(60) }
    val pushReminders = remember { mutableStateOf(true) }
    val emailReminders = remember { mutableStateOf(false) }
    // The same three defaults as reminderMinutes, pushReminders and emailReminders, held together
    // as one value.
    val confirmedReminders = remember { mutableStateOf(Triple(60, true, false)) }
    val feedUrl = remember { mutableStateOf<String?>(null) }
    // Written by the load action and by the subscribe-feed action.
    val appleFeedConnected = remember { mutableStateOf(false) }
    val googleConnected = remember { mutableStateOf(false) }
    // Set through the connect action. While true, every ON_RESUME bumps reloadKey, so the list
    // reloads after the browser consent flow.
    val awaitingGoogleConnect = remember { mutableStateOf(false) }
    // Shared by add, connect and disconnect. Add returns early while it is set, and the Google
    // buttons are disabled, so only one Google call runs at a time from these controls.
    val googleActionBusy = remember { mutableStateOf(false) }
    // Bumped for a soft refresh (bus request, browser return, retry).
    val reloadKey = remember { mutableStateOf(0) }
    // A null or blank token counts as signed out, e.g. "  " → null. Every action below checks it
    // before calling the network.
    val token = authToken?.takeIf { it.isNotBlank() }

    // Replaces the home screen's calendar section with a success built from the current event list
    // and viewer id. Both loads and successful RSVPs call it, so home and this tab agree on the
    // next plan.
    fun publishNextPlan() {
        homeCalendarSection.value = homeCalendarSection.value.succeed(
            CalendarJoinedBus.nextUpcomingJoined(events.value, viewerId.value),
        )
    }

    // Any change to these four keys cancels a running load and starts a new one. Bumping reloadKey
    // is how soft refreshes re-enter this block.
    LaunchedEffect(token, eventId, reloadToken, reloadKey.value) {
        // Signed out: clear the spinner so the Scaffold shows the sign-in prompt rather than
        // loading forever.
        if (token == null) {
            loading.value = false
            return@LaunchedEffect
        }
        // Suspends until the load action has written every holder it was given, so the check below
        // sees its results.
        calendarScreenLoadAction(
            eventId, copyStrings, loading, error, rsvpGeneration, calendarClient, token, refreshAuthToken,
            events, listsLoaded, pendingSeats, rsvpOverrides, rsvpInFlight, appliedInitialExpandedEventId,
            expandedEventIds, selectedTab, viewerId, reminderMinutes, pushReminders, emailReminders,
            confirmedReminders, feedUrl, appleFeedConnected, context, googleConnected, awaitingGoogleConnect,
        )
        // Publishes only after an error-free load that left lists loaded, so a failed load does
        // not overwrite the home screen's next plan.
        if (error.value == null && listsLoaded.value) publishNextPlan()
    }
    // Keyed on Unit, so it collects for as long as this composable stays in the composition. Each
    // request restarts the load effect through reloadKey.
    LaunchedEffect(Unit) {
        CalendarJoinedBus.refreshRequests.collect { reloadKey.value += 1 }
    }
    // Back from the Google consent page: reload to pick up the new link.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-registers if the lifecycle owner changes. The returned disposable receives both the owner
    // and the observer.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME with a pending Google link triggers a reload. Ordinary resumes leave the
        // list alone.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && awaitingGoogleConnect.value) reloadKey.value += 1
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CalendarScreenLifecycleDisposable(lifecycleOwner, observer)
    }

    // Optimistic RSVP: the answer shows at once, the request runs in `scope`, and the result is
    // applied only if no newer generation replaced this one.
    fun rsvp(event: SpotkaCalendarClient.CalendarEvent, response: String) {
        if (token == null || event.id in rsvpInFlight.value) return
        // The first answer on an event gets generation 1 (0 + 1). The next one gets 2, which makes
        // any still-running request with 1 stale.
        val generation = (rsvpGeneration.value[event.id] ?: 0) + 1
        rsvpGeneration.value = rsvpGeneration.value + (event.id to generation)
        rsvpOverrides.value = rsvpOverrides.value + (event.id to response)
        // Marked in flight before launching, so a second tap during the request hits the early
        // return above.
        rsvpInFlight.value = rsvpInFlight.value + event.id
        scope.launch {
            // callWithRefresh takes the current token and the refresher. The lambda gets the token
            // `t` it must use, which lets the call be retried with a fresh token.
            val result = callWithRefresh(token, refreshAuthToken) { t -> rsvpResult(calendarClient, event, response, t) }
            // Cleared before the generation check, so the buttons unlock even when the result is
            // discarded.
            rsvpInFlight.value = rsvpInFlight.value - event.id
            // A later answer on the same event owns the row now.
            if (rsvpGeneration.value[event.id] != generation) return@launch
            // With the override gone, the card falls back to the participant response held in
            // `events`. That is the server's copy if one came back below, otherwise the old one.
            rsvpOverrides.value = rsvpOverrides.value - event.id
            when (result) {
                is SpotkaCalendarClient.Result.Ok -> {
                    // Only the row with the same id is swapped. If the response has no event, the
                    // list stays as it was.
                    result.data.event?.let { updated ->
                        events.value = events.value.map { if (it.id == updated.id) updated else it }
                    }
                    // The bus is updated from the new list before the home plan is recomputed. On
                    // error, neither happens and only the error banner changes.
                    CalendarJoinedBus.applyFromEvents(events.value, viewerId.value)
                    publishNextPlan()
                }
                is SpotkaCalendarClient.Result.Error ->
                    error.value = calendarErrorText(result.errorCode, copyStrings, result.message)
            }
        }
    }

    // Busy is set synchronously before launching, so a second tap in the same frame is refused.
    fun addToGoogle(event: SpotkaCalendarClient.CalendarEvent) {
        if (token == null || googleActionBusy.value) return
        googleActionBusy.value = true
        scope.launch {
            try {
                // Receives the reminderMinutes holder, so the default of 60 applies unless the
                // load action changed it.
                when (val result = callWithRefresh(token, refreshAuthToken) { t -> addEventToGoogleResult(calendarClient, event, reminderMinutes, t) }) {
                    is SpotkaCalendarClient.Result.Ok -> Toast.makeText(
                        context,
                        copyText(copyStrings, "mobile.calendar.sync.google_added", fallback = "Added to Google Calendar."),
                        Toast.LENGTH_SHORT,
                    ).show()
                    is SpotkaCalendarClient.Result.Error ->
                        error.value = calendarErrorText(result.errorCode, copyStrings, result.message)
                }
            } finally {
                // Runs on success, error, exception or cancellation, so the Google buttons never
                // stay disabled.
                googleActionBusy.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = copyText(copyStrings, "mobile.calendar.title", fallback = "Calendar"),
                topBarActions = topBarActions,
                navigationIcon = if (eventId != null) {
                    {
                        // A back arrow appears only when the screen was opened for a specific
                        // event.
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = copyText(copyStrings, "mobile.common.back", fallback = "Back"))
                        }
                    }
                } else {
                    // With no navigation icon the top bar shows no back affordance, as when the
                    // screen is reached as a tab.
                    null
                },
            )
        },
    ) { padding ->
        if (token == null) {
            // Signed out: show a prompt and none of the lists or sync controls.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(copyText(copyStrings, "mobile.calendar.sign_in", fallback = "Sign in to see your calendar."))
            }
            // Returning from the content lambda stops every later section from drawing.
            return@Scaffold
        }
        // The full-screen spinner appears only before the first successful list load. Later
        // reloads keep showing the previous list while `loading` is true.
        if (loading.value && !listsLoaded.value) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        // Read once per composition, so both filters use the same instant and each row lands in
        // exactly one tab.
        val now = Instant.now()
        // Deduplicated before splitting, so upcoming and past are built from the same set of rows.
        val rows = CalendarJoinedBus.dedupeByInvitation(events.value)
        // Soonest first. A start time that does not parse maps to Instant.MAX and sorts to the
        // end.
        val upcoming = rows.filterNot { CalendarJoinedBus.isPastCalendarEvent(it, now) }
            .sortedBy { SpotkaTime.parseInstant(it.starts_at) ?: Instant.MAX }
        // Most recent first. An unparseable start maps to Instant.MIN, which also puts it at the
        // end of this descending order.
        val past = rows.filter { CalendarJoinedBus.isPastCalendarEvent(it, now) }
            .sortedByDescending { SpotkaTime.parseInstant(it.starts_at) ?: Instant.MIN }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SponicaSpacing.step4, vertical = SponicaSpacing.step3),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        ) {
            // The banner sits above the tabs and can appear alongside an already loaded list.
            // Retry bumps reloadKey to rerun the load effect.
            error.value?.let { message ->
                SponicaErrorRetry(
                    message = message,
                    retryLabel = copyText(copyStrings, "mobile.calendar.retry", fallback = "Try again"),
                    onRetry = { reloadKey.value += 1 },
                )
            }
            // selectedTab is always 0 or 1 here, because of the clamp and the two tabs below.
            TabRow(selectedTabIndex = selectedTab.value) {
                Tab(
                    selected = selectedTab.value == 0,
                    onClick = { selectedTab.value = 0 },
                    text = { Text(copyText(copyStrings, "mobile.calendar.tab.upcoming", fallback = "Upcoming")) },
                )
                Tab(
                    selected = selectedTab.value == 1,
                    onClick = { selectedTab.value = 1 },
                    text = { Text(copyText(copyStrings, "mobile.calendar.tab.past", fallback = "Past")) },
                )
            }
            // The empty message and the cards both read this one list, so they cannot disagree
            // about which tab is showing.
            val shown = if (selectedTab.value == 0) upcoming else past
            if (shown.isEmpty()) {
                Text(
                    if (selectedTab.value == 0) {
                        copyText(copyStrings, "mobile.calendar.empty.upcoming", fallback = "No upcoming plans yet.")
                    } else {
                        copyText(copyStrings, "mobile.calendar.empty.past", fallback = "No past events yet.")
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The answer passed to each card is the optimistic override if one exists, otherwise
            // the viewer's own participant response. It is null when neither is found.
            shown.forEach { event ->
                CalendarEventCard(
                    event = event,
                    copyStrings = copyStrings,
                    viewerId = viewerId.value,
                    answer = rsvpOverrides.value[event.id]
                        ?: event.participants.firstOrNull { it.app_user_id == viewerId.value }?.response,
                    past = selectedTab.value == 1,
                    expanded = event.id in expandedEventIds.value,
                    rsvpBusy = event.id in rsvpInFlight.value,
                    googleConnected = googleConnected.value,
                    googleBusy = googleActionBusy.value,
                    onToggle = {
                        expandedEventIds.value = if (event.id in expandedEventIds.value) {
                            // Collapses an expanded event. Each card expands independently.
                            expandedEventIds.value - event.id
                        } else {
                            // Adds the id, so several events can be open at once.
                            expandedEventIds.value + event.id
                        }
                    },
                    onRsvp = { response -> rsvp(event, response) },
                    onOpenInvitation = onOpenInvitation,
                    onOpenThread = onOpenThread,
                    onAddToGoogle = { addToGoogle(event) },
                )
            }
            // Pending seats are listed only under the upcoming tab, and only when the load found
            // any.
            if (selectedTab.value == 0 && pendingSeats.value.isNotEmpty()) {
                Text(
                    copyText(copyStrings, "mobile.calendar.pending.title", fallback = "Waiting for the host"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // A seat card is clickable only when its invitation id is non-blank, so a blank id
                // never reaches onOpenInvitation.
                pendingSeats.value.forEach { seat ->
                    Card(Modifier.fillMaxWidth().clickable(enabled = seat.invitation_id.isNotBlank()) { onOpenInvitation(seat.invitation_id) }) {
                        Column(Modifier.padding(SponicaSpacing.step3)) {
                            Text(seat.title, fontWeight = FontWeight.SemiBold)
                            // The time line is omitted when the start time or zone does not parse.
                            calendarWhenText(seat.starts_at, seat.timezone)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            // The host line appears only when displayHostName returns a value. The
                            // `{name}` placeholder in the copy string is replaced with it.
                            seat.displayHostName()?.let { host ->
                                Text(
                                    copyText(copyStrings, "mobile.calendar.hosted_by", fallback = "Hosted by {name}").replace("{name}", host),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(SponicaSpacing.step2))
            Text(
                copyText(copyStrings, "mobile.calendar.sync.title", fallback = "Calendar sync"),
                style = MaterialTheme.typography.titleMedium,
            )
            // Exactly one Google control shows: disconnect while linked, connect otherwise. Both
            // are disabled while another Google call is busy.
            if (googleConnected.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        copyText(copyStrings, "mobile.calendar.sync.google_linked", fallback = "Google Calendar is connected."),
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The disconnect action receives googleConnected and error to
                                // write its outcome, and googleActionBusy to guard itself.
                                disconnectGoogleCalendar(context, copyStrings, googleActionBusy, calendarClient, token, refreshAuthToken, googleConnected, error)
                            }
                        },
                        enabled = !googleActionBusy.value,
                    ) {
                        Text(copyText(copyStrings, "mobile.calendar.sync.google_disconnect", fallback = "Disconnect"))
                    }
                }
            } else {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Receives awaitingGoogleConnect. Once the action sets it, returning
                            // from the browser triggers a reload that can flip googleConnected.
                            connectGoogleCalendar(copyStrings, googleActionBusy, calendarClient, token, refreshAuthToken, error, context, awaitingGoogleConnect)
                        }
                    },
                    enabled = !googleActionBusy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(copyText(copyStrings, "mobile.calendar.sync.google_connect", fallback = "Connect Google Calendar"))
                }
            }
            // createAndOpenFeed builds the coroutine body that `launch` runs. This button is not
            // gated by googleActionBusy.
            OutlinedButton(
                onClick = {
                    scope.launch(block = createAndOpenFeed(copyStrings, context, calendarClient, token, refreshAuthToken, error, feedUrl, appleFeedConnected))
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(copyText(copyStrings, "mobile.calendar.sync.subscribe", fallback = "Subscribe in your calendar app"))
            }
            // The feed address appears only after the feed action stores one.
            feedUrl.value?.let { url ->
                Text(
                    copyText(copyStrings, "mobile.calendar.sync.feed_address", fallback = "Feed address"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Wrapped for text selection so the user can copy the address by hand.
                SelectionContainer { Text(url, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/** One event: title, time, place, the viewer's answer and, when expanded, its details and actions. */
@Composable
private fun CalendarEventCard(
    event: SpotkaCalendarClient.CalendarEvent,
    copyStrings: Map<String, String>,
    viewerId: String?,
    answer: String?,
    past: Boolean,
    expanded: Boolean,
    rsvpBusy: Boolean,
    googleConnected: Boolean,
    googleBusy: Boolean,
    onToggle: () -> Unit,
    onRsvp: (String) -> Unit,
    onOpenInvitation: (String) -> Unit,
    onOpenThread: (Screen.MessageThread) -> Unit,
    onAddToGoogle: () -> Unit,
) {
    // A null viewer id is never treated as the host.
    val isHost = viewerId != null && event.host_user_id == viewerId
    // A guest is a non-host participant whose id matches the viewer and whose role is not "host".
    // Only guests get answer buttons.
    val isGuest = !isHost && event.participants.any { it.app_user_id == viewerId && it.role != "host" }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(SponicaSpacing.step3), verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
            // Tapping the title is the only way to expand or collapse the card.
            Text(
                event.title,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            )
            calendarWhenText(event.starts_at, event.timezone)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // A missing or blank location draws nothing.
            event.location_text?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // The first match wins. A cancelled event always reads "Cancelled", a host reads
            // "You're hosting" whatever the answer, then "yes" or "accepted" (any case) reads
            // going. A null or unknown answer reads pending.
            val status = when {
                event.isCancelled -> copyText(copyStrings, "mobile.calendar.status.cancelled", fallback = "Cancelled")
                isHost -> copyText(copyStrings, "mobile.calendar.status.hosting", fallback = "You're hosting")
                answer.equals("yes", ignoreCase = true) || answer.equals("accepted", ignoreCase = true) ->
                    copyText(copyStrings, "mobile.calendar.status.going", fallback = "You're going")
                answer.equals("no", ignoreCase = true) ->
                    copyText(copyStrings, "mobile.calendar.status.not_going", fallback = "You can't go")
                else -> copyText(copyStrings, "mobile.calendar.status.pending", fallback = "You haven't answered yet")
            }
            Text(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            // The answer buttons appear only for guests, on the upcoming tab, for events that are
            // not cancelled.
            if (isGuest && !past && !event.isCancelled) {
                Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                    // The button for the current answer is disabled, e.g. answer "yes" disables
                    // Going but not Can't go. A busy row disables both. "accepted" does not
                    // disable Going.
                    Button(onClick = { onRsvp("yes") }, enabled = !rsvpBusy && !answer.equals("yes", ignoreCase = true)) {
                        Text(copyText(copyStrings, "mobile.calendar.rsvp.yes", fallback = "Going"))
                    }
                    OutlinedButton(onClick = { onRsvp("no") }, enabled = !rsvpBusy && !answer.equals("no", ignoreCase = true)) {
                        Text(copyText(copyStrings, "mobile.calendar.rsvp.no", fallback = "Can't go"))
                    }
                }
            }
            // Details and actions draw only for ids in the screen's expanded set.
            if (expanded) {
                event.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                // The host line is hidden from the host and when the name is missing or blank.
                event.host_name?.takeIf { it.isNotBlank() && !isHost }?.let { host ->
                    Text(
                        copyText(copyStrings, "mobile.calendar.hosted_by", fallback = "Hosted by {name}").replace("{name}", host),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1)) {
                    // Open invitation shows only when the event carries an invitation id.
                    event.invitationId?.let { id ->
                        TextButton(onClick = { onOpenInvitation(id) }) {
                            Text(copyText(copyStrings, "mobile.calendar.open_invitation", fallback = "Open invitation"))
                        }
                    }
                    // Opens the event's group thread with kind "event" and the event title, only
                    // when a conversation id exists.
                    event.groupConversationId?.let { conversationId ->
                        TextButton(onClick = { onOpenThread(Screen.MessageThread(conversationId = conversationId, kind = "event", title = event.title)) }) {
                            Text(copyText(copyStrings, "mobile.calendar.group_chat", fallback = "Group chat"))
                        }
                    }
                    // Add to Google shows only while linked, for upcoming events that are not
                    // cancelled. It is disabled during any Google action.
                    if (googleConnected && !event.isCancelled && !past) {
                        TextButton(onClick = onAddToGoogle, enabled = !googleBusy) {
                            Text(copyText(copyStrings, "mobile.calendar.sync.google_add", fallback = "Add to Google Calendar"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Built once with the device's default locale at initialisation, so weekday and month names follow
 * that locale. Hours use the 24-hour clock.
 */
private val calendarWhenFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.getDefault())

/** Start time in the event's own zone, e.g. "Sat 14 Jun, 18:00"; null when it does not parse. */
private fun calendarWhenText(startsAt: String?, timezone: String?): String? =
    SpotkaTime.parseZoned(startsAt, SpotkaTime.zoneOf(timezone))?.format(calendarWhenFormatter)
