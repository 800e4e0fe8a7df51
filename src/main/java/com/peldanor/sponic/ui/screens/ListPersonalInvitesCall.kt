package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

// Suspending call, taking a bearer token, that lists the personal invites of an invitation.
internal fun listPersonalInvitesCall(
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
): suspend (String) -> SpotkaInvitationsClient.Result<SpotkaInvitationsClient.ListPersonalEventInvitesResponse> =
    { bearerToken -> client.listPersonalEventInvites(bearerToken, invitation.id) }
