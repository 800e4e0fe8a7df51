/*
 * Sends a request to add an idea to the calendar, using the idea's event and activity ids as the
 * target.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun addIdeaToCalendar(
    authToken: String,
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea
): SpotkaIdeasClient.Result<SpotkaIdeasClient.CalendarResponse> {
    // The response is not inspected here.
    return ideasClient.addToCalendar(
        authToken = authToken,
        cityEventId = idea.city_event_id,
        activityId = idea.activity_id
    )
}
