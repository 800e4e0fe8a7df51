/*
 * Unwraps a RemoveInterest request and forwards its slug to removeInterest, returning the client's
 * result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

// Removes the interest named by a RemoveInterest request.
internal suspend fun removeInterestForRequest(
    token: String,
    ideasClient: SpotkaIdeasClient,
    request: WhatWeKnowRequest,
): SpotkaIdeasClient.Result<SpotkaIdeasClient.RemoveInterestResponse> {
    // The cast throws if any other request kind is passed.
    return ideasClient.removeInterest(token, (request as WhatWeKnowRequest.RemoveInterest).slug)
}
