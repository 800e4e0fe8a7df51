/*
 * Toggles an idea's favorite state by asking the ideas client to set the opposite of the current
 * value.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun setIdeaFavorite(
    authToken: String,
    ideasClient: SpotkaIdeasClient,
    idea: SpotkaIdeasClient.Idea,
    currentlyFavorited: Boolean
): SpotkaIdeasClient.Result<SpotkaIdeasClient.FavoriteResponse> {
    // Negating the flag turns a currently favorited idea (true) into a request with favorite =
    // false, and an unfavorited one into true.
    return ideasClient.setFavorite(
        authToken = authToken,
        cityEventId = idea.city_event_id,
        activityId = idea.activity_id,
        favorite = !currentlyFavorited
    )
}
