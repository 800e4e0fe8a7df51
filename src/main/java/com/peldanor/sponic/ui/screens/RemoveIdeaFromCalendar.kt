/*
 * Sends a request to remove an idea from the calendar, identified by its event and activity ids.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun removeIdeaFromCalendar(
    authToken: String,
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea
): SpotkaIdeasClient.Result<SpotkaIdeasClient.ActionResponse> {
    // The result is returned as is, so the caller handles both success and failure.
    return ideasClient.removeFromCalendar(
        authToken = authToken,
        cityEventId = idea.city_event_id,
        activityId = idea.activity_id
    )
}
