/*
 * Provides a suspend entry point that takes the calendar screen's inputs and its Compose
 * MutableState holders, and hands them all on unchanged, in the same order, to calendarScreenLoad.
 * It holds no state of its own and adds no logic.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaCalendarClient

/**
 * The suppression is needed because the function takes twenty-six separate parameters.
 */
@Suppress("LongParameterList")
internal suspend fun calendarScreenLoadAction(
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
    // Arguments are positional, so order matters: loading, listsLoaded, pushReminders,
    // emailReminders, appleFeedConnected, googleConnected and awaitingGoogleConnect are all
    // MutableState<Boolean>, and swapping any two would still compile but wire the wrong flag.
    // Being a suspend call, it holds the caller until it returns and passes any exception straight
    // up.
    calendarScreenLoad(
        initialExpandedEventId,
        copyStrings,
        loading,
        error,
        rsvpGeneration,
        client,
        authToken,
        refreshAuthToken,
        events,
        listsLoaded,
        pendingSeats,
        rsvpOverrides,
        rsvpInFlight,
        appliedInitialExpandedEventId,
        expandedEventIds,
        selectedTab,
        viewerId,
        reminderMinutes,
        pushReminders,
        emailReminders,
        confirmedReminders,
        feedUrl,
        appleFeedConnected,
        context,
        googleConnected,
        awaitingGoogleConnect,
    )
}
