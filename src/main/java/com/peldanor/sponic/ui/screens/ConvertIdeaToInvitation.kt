/*
 * Asks the server to turn an idea into an invitation, using the idea's city event and activity
 * ids, and returns the client's Result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun convertIdeaToInvitation(
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea,
    token: String,
    ): SpotkaIdeasClient.Result<SpotkaIdeasClient.ActionResponse> =
    ideasClient.convertToInvitation(
        token,
        idea.city_event_id.orEmpty(),
        idea.activity_id.orEmpty(),
    )
