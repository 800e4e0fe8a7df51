/*
 * Fetches an event outline by id with a token, returning the client's result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun eventOutlineResult(
  client: SpotkaInvitationsClient,
  id: String,
  token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.EventOutlineResponse> =
  client.eventOutline(authToken = token, invitationId = id)
