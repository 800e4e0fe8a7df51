package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/** Revokes one guest invite. */
suspend fun revokeExternalInviteCall(
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    invite: SpotkaInvitationsClient.ExternalInvite,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    client.revokeExternalInvite(token, invitation.id, invite.id)
