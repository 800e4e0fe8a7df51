/*
 * Sends an RSVP for one event by passing its id and the response string unchanged to client.rsvp
 * with the given token.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaCalendarClient

internal suspend fun rsvpResult(
    client: SpotkaCalendarClient,
    event: SpotkaCalendarClient.CalendarEvent,
    response: String,
    token: String,
): SpotkaCalendarClient.Result<SpotkaCalendarClient.MutateResponse> =
    client.rsvp(token, event.id, response)
