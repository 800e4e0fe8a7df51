/*
 * Listens for calendar refresh requests and re-fetches the joined badge for each one. It reads the
 * current token at the moment the request arrives.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.ui.screens.HomeNextPlan

/** Re-fetches the calendar joined badge on each refresh request. */
internal suspend fun collectCalendarRefreshRequests(
    appAuthToken: State<String?>,
    calendarClient: SpotkaCalendarClient,
    homeCalendarSection: MutableState<HomeSectionLoadState<HomeNextPlan?>>,
) {
    CalendarJoinedBus.refreshRequests.collect {
        // A blank or null token skips only this request; collection continues with the next one.
        val token = appAuthToken.value?.takeIf { it.isNotBlank() } ?: return@collect
        refreshCalendarJoinedBadge(calendarClient, homeCalendarSection, token)
    }
}
