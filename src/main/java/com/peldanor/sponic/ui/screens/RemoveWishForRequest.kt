/*
 * Unwraps a RemoveWish request and forwards its wishId to removeWish, returning the result
 * unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

// Removes the wish named by a RemoveWish request.
internal suspend fun removeWishForRequest(
    token: String,
    ideasClient: SpotkaIdeasClient,
    request: WhatWeKnowRequest,
): SpotkaIdeasClient.Result<SpotkaIdeasClient.WishesResponse> {
    // Callers must pass only RemoveWish, because other kinds make this cast throw.
    return ideasClient.removeWish(token, (request as WhatWeKnowRequest.RemoveWish).wishId)
}
