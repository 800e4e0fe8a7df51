package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/** Lists the external (guest) invites of the given invitation. */
suspend fun listExternalInvitesFor(
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.ExternalInvitesResponse> =
    client.listExternalInvites(token, invitation.id)
