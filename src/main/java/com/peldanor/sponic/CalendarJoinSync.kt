/*
 * Feeds calendar joins into the home calendar section: each new list of upcoming joined ids from
 * CalendarJoinedBus reloads the calendar with the auth token and stores the next joined plan.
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
            CalendarJoinedBus.upcomingIds.collect { eventIds ->
                if (eventIds.isEmpty()) return@collect
                (calendarClient.list(token) as? SpotkaCalendarClient.Result.Ok)?.data
                    ?.let { data -> CalendarJoinedBus.nextUpcomingJoined(data.events, data.viewer_app_user_id) }
                    ?.let { plan -> homeCalendarSection.value = homeCalendarSection.value.succeed(plan) }
            }
        }
    }
}
