/*
 * Refreshes the calendar joined badge right away and then every 60,000 ms with a fixed token. The
 * loop has no exit of its own and ends only when the coroutine is cancelled or a refresh throws.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.ui.screens.HomeNextPlan
import kotlinx.coroutines.delay

/** Refreshes the calendar joined badge every minute. */
internal suspend fun pollCalendarJoinedBadge(
    token: String,
    calendarClient: SpotkaCalendarClient,
    homeCalendarSection: MutableState<HomeSectionLoadState<HomeNextPlan?>>,
) {
    while (true) {
        refreshCalendarJoinedBadge(calendarClient, homeCalendarSection, token)
        delay(60_000L)
    }
}
