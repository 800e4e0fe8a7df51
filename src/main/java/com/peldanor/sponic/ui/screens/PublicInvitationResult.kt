/*
 * Fetches a public invitation by id with a token, returning the client's result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun publicInvitationResult(
  client: SpotkaInvitationsClient,
  id: String,
  token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.PublicInvitationResponse> =
  client.getPublicInvitation(authToken = token, invitationId = id)
