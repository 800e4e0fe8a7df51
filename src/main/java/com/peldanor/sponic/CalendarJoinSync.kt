/*
 * Feeds calendar-join events into the home calendar section: each event id from CalendarJoinedBus
 * is fetched with the auth token and, if found, stored as the loaded next plan.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.ui.screens.HomeNextPlan
import kotlinx.coroutines.launch

private suspend fun syncCalendarJoin(
    activity: MainActivity,
    appAuthToken: MutableState<String?>,
    calendarClient: SpotkaCalendarClient,
    homeCalendarSection: MutableState<HomeSectionLoadState<HomeNextPlan>>
) {
    val token = appAuthToken.value?.takeIf { it.isNotBlank() }
    if (token == null) {
        CalendarJoinedBus.clear()
        return
    }
    // Collection runs only while the activity is at least STARTED and restarts on each return to
    // it; this call suspends until the lifecycle is destroyed.
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        launch {
            CalendarJoinedBus.events.collect { eventId ->
                calendarClient.joinedEvent(token, eventId)
                    ?.let { event -> homeCalendarSection.value = homeCalendarSection.value.loaded(HomeNextPlan(event)) }
            }
        }
    }
}
