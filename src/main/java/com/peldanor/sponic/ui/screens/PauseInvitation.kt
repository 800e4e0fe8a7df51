/*
 * Pauses the given invitation through the client, using its id and version, and returns the
 * client's result unchanged to the caller.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun pauseInvitation(
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    client.pause(token, invitation.id, invitation.version)
