/*
 * The calendar screen's load step and the two helpers its actions share. calendarScreenLoad reads
 * the viewer's calendar once through callWithRefresh and spreads the reply over the screen's state
 * holders: events and pending seats, the viewer id, the reminder preferences, the Google and feed
 * connection flags, and the event the screen was opened for. The same snapshot feeds the joined
 * badge bus. callWithRefresh retries a calendar call once with a refreshed token after an auth
 * failure, and calendarErrorText turns an error code into screen copy.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.push.CalendarJoinedBus
import java.time.Instant
import kotlin.experimental.ExperimentalTypeInference

/**
 * Loads the calendar into the screen's state. Rows whose RSVP changed while the list was in flight
 * keep the row the screen already shows, and the overrides of settled RSVPs are dropped because
 * the fresh rows carry the answer. The event named by [initialExpandedEventId] (a row id or its
 * invitation id) is expanded once, on the tab it belongs to.
 */
@Suppress("LongParameterList")
internal suspend fun calendarScreenLoad(
    initialExpandedEventId: String?,
    copyStrings: Map<String, String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    rsvpGeneration: MutableState<Map<String, Int>>,
    client: SpotkaCalendarClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    events: MutableState<List<SpotkaCalendarClient.CalendarEvent>>,
    listsLoaded: MutableState<Boolean>,
    pendingSeats: MutableState<List<SpotkaCalendarClient.PendingSeat>>,
    rsvpOverrides: MutableState<Map<String, String>>,
    rsvpInFlight: MutableState<Set<String>>,
    appliedInitialExpandedEventId: MutableState<String?>,
    expandedEventIds: MutableState<Set<String>>,
    selectedTab: MutableState<Int>,
    viewerId: MutableState<String?>,
    reminderMinutes: MutableState<Int>,
    pushReminders: MutableState<Boolean>,
    emailReminders: MutableState<Boolean>,
    confirmedReminders: MutableState<Triple<Int, Boolean, Boolean>>,
    feedUrl: MutableState<String?>,
    appleFeedConnected: MutableState<Boolean>,
    context: Context,
    googleConnected: MutableState<Boolean>,
    awaitingGoogleConnect: MutableState<Boolean>,
) {
    loading.value = true
    error.value = null
    val generationsAtStart = rsvpGeneration.value
    when (val result = callWithRefresh(authToken, refreshAuthToken) { token -> client.list(token) }) {
        is SpotkaCalendarClient.Result.Ok -> {
            val data = result.data
            val changedMeanwhile = rsvpGeneration.value.filter { (id, gen) -> generationsAtStart[id] != gen }.keys
            val shown = events.value.associateBy { it.id }
            events.value = data.events.map { row -> if (row.id in changedMeanwhile) shown[row.id] ?: row else row }
            pendingSeats.value = data.pending
            viewerId.value = data.viewer_app_user_id
            rsvpOverrides.value = rsvpOverrides.value.filterKeys { it in rsvpInFlight.value }
            listsLoaded.value = true

            data.reminder_preferences?.let { prefs ->
                val minutes = prefs.default_minutes_before.firstOrNull() ?: 60
                val push = "push" in prefs.default_methods
                val email = "email" in prefs.default_methods
                reminderMinutes.value = minutes
                pushReminders.value = push
                emailReminders.value = email
                confirmedReminders.value = Triple(minutes, push, email)
            }

            // A feed the server no longer knows leaves no address to show.
            appleFeedConnected.value = data.apple_calendar_feed_connected == true
            if (data.apple_calendar_feed_connected == false) feedUrl.value = null

            googleConnected.value = data.google_calendar_connected == true
            // Back from the browser with the link made: stop waiting and say so.
            if (awaitingGoogleConnect.value && googleConnected.value) {
                awaitingGoogleConnect.value = false
                Toast.makeText(
                    context,
                    copyText(copyStrings, "mobile.calendar.sync.google_connected", fallback = "Google Calendar connected."),
                    Toast.LENGTH_SHORT,
                ).show()
            }

            CalendarJoinedBus.applyFromEvents(events.value, data.viewer_app_user_id)

            val focus = initialExpandedEventId?.trim()?.takeIf { it.isNotEmpty() }
            if (focus != null && appliedInitialExpandedEventId.value != focus) {
                val match = events.value.firstOrNull { it.id == focus || it.invitationId == focus }
                if (match != null) {
                    expandedEventIds.value = expandedEventIds.value + match.id
                    selectedTab.value = if (CalendarJoinedBus.isPastCalendarEvent(match, Instant.now())) 1 else 0
                    appliedInitialExpandedEventId.value = focus
                }
            }
        }
        is SpotkaCalendarClient.Result.Error -> {
            error.value = calendarErrorText(result.errorCode, copyStrings, result.message)
        }
    }
    loading.value = false
}

/**
 * Runs [call] with [authToken]; on a 401 or a token error code it asks [refreshAuthToken] for a
 * fresh token and runs the call once more. A missing token answers 401 without a request.
 */
@OptIn(ExperimentalTypeInference::class)
@OverloadResolutionByLambdaReturnType
internal suspend fun <T> callWithRefresh(
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    call: suspend (String) -> SpotkaCalendarClient.Result<T>,
): SpotkaCalendarClient.Result<T> {
    val token = authToken?.takeIf { it.isNotBlank() }
        ?: return SpotkaCalendarClient.Result.Error(401, "missing_token")
    val first = call(token)
    val authFailed = first is SpotkaCalendarClient.Result.Error &&
        (first.statusCode == 401 || first.errorCode == "invalid_token" || first.errorCode == "invalid_google_token")
    if (!authFailed) return first
    val refreshed = refreshAuthToken?.invoke()?.takeIf { it.isNotBlank() } ?: return first
    return call(refreshed)
}

/**
 * Screen copy for a calendar error: known codes get their own line, a plain-text server message
 * is shown as sent, and anything else (JSON bodies included) gets the generic line.
 */
internal fun calendarErrorText(errorCode: String, copyStrings: Map<String, String>, message: String?): String =
    when (errorCode) {
        "network_error" ->
            copyText(copyStrings, "mobile.calendar.error.network", fallback = "Couldn't reach your calendar. Check your connection and try again.")
        "missing_token", "invalid_token", "invalid_google_token", "unauthorized" ->
            copyText(copyStrings, "mobile.calendar.error.sign_in", fallback = "Sign in again to see your calendar.")
        "google_not_connected" ->
            copyText(copyStrings, "mobile.calendar.sync.google_not_connected", fallback = "Connect Google Calendar first.")
        "event_not_found" ->
            copyText(copyStrings, "mobile.calendar.error.event_not_found", fallback = "This event is no longer on your calendar.")
        else -> message?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("{") && !it.startsWith("<") }
            ?: copyText(copyStrings, "mobile.calendar.error.generic", fallback = "Something went wrong with your calendar. Try again.")
    }
