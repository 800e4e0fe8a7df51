/*
 * Asks the client to invite a cohost by email for the given id and returns its result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

suspend fun inviteCohostAction(
    client: SpotkaInvitationsClient,
    token: String,
    id: String,
    email: String
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    client.inviteCohost(token, id, email)
