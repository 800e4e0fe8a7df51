package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

// Removes the user's interest in the idea with the given slug.
internal suspend fun removeInterviewInterestResult(
    token: String,
    ideasClient: SpotkaIdeasClient,
    slug: String,
): SpotkaIdeasClient.Result<SpotkaIdeasClient.RemoveInterestResponse> = ideasClient.removeInterest(token, slug)
