/*
 * Asks the client to sync one event to Google, sending its id and a one-element reminder list read
 * from reminderMinutes.value at call time.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaCalendarClient

internal suspend fun addEventToGoogleResult(
    client: SpotkaCalendarClient,
    event: SpotkaCalendarClient.CalendarEvent,
    reminderMinutes: MutableState<Int>,
    token: String,
): SpotkaCalendarClient.Result<SpotkaCalendarClient.MutateResponse> =
    client.syncGoogle(token, event.id, listOf(reminderMinutes.value))
