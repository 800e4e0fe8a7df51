package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * Calls the accept API and returns the raw result.
 */
internal suspend fun acceptExternalInviteResult(
    client: SpotkaInvitationsClient,
    token: String,
    inviteCode: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.ExternalInviteAcceptResponse> =
    client.acceptExternalInvite(token, inviteCode)
