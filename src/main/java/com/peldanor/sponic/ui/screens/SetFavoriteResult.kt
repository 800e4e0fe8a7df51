/*
 * Flips the favorite flag: a currentlyFavorited of true asks the client to set it false, and false
 * asks for true.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun setFavoriteResult(
    token: String,
    client: SpotkaInvitationsClient,
    invitationId: String,
    currentlyFavorited: Boolean,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.FavoriteResponse> =
    client.setFavorite(token, invitationId, !currentlyFavorited)
