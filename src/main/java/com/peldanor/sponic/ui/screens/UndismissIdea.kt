/*
 * Reverses a dismissal unconditionally by passing the idea's city event and activity ids to the
 * ideas client's undismiss call and returning its Result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

suspend fun undismissIdea(
    token: String,
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea
): SpotkaIdeasClient.Result<SpotkaIdeasClient.MatchResponse> {
    return ideasClient.undismiss(
        authToken = token,
        cityEventId = idea.city_event_id,
        activityId = idea.activity_id
    )
}
