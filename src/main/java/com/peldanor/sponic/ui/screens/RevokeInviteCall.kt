package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/* Returns the suspending call, taking a bearer token, that revokes a personal
 * event invite; handed to callWithRefresh.
 */

internal fun revokeInviteCall(
    client: SpotkaInvitationsClient,
    inviteId: String,
): suspend (String) -> SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    { bearerToken -> client.revokePersonalEventInvite(bearerToken, inviteId) }
