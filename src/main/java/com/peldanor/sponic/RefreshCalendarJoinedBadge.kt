/*
 * Reads the viewer's calendar once and feeds the two things that follow it outside the Calendar
 * screen: CalendarJoinedBus (the bottom-bar joined badge and its ids) and the home screen's next
 * plan section. A failed read leaves the badge as it was and marks the section failed with the
 * error code.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.ui.screens.HomeNextPlan

/** Refreshes the joined badge and the home next plan from one calendar snapshot. */
internal suspend fun refreshCalendarJoinedBadge(
    calendarClient: SpotkaCalendarClient,
    homeCalendarSection: MutableState<HomeSectionLoadState<HomeNextPlan?>>,
    token: String,
) {
    homeCalendarSection.value = homeCalendarSection.value.begin()
    when (val result = calendarClient.list(token)) {
        is SpotkaCalendarClient.Result.Ok -> {
            val events = result.data.events
            val viewerId = result.data.viewer_app_user_id
            CalendarJoinedBus.applyFromEvents(events, viewerId)
            homeCalendarSection.value =
                homeCalendarSection.value.succeed(CalendarJoinedBus.nextUpcomingJoined(events, viewerId))
        }
        is SpotkaCalendarClient.Result.Error -> {
            homeCalendarSection.value = homeCalendarSection.value.fail(result.errorCode)
        }
    }
}
