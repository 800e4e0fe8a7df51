/*
 * Forwards a location candidate list for an invitation to the client.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * Passes both the invitation's id and its version, taken from the caller's copy of the invitation.
 */
suspend fun setLocationCandidatesAction(
    client: SpotkaInvitationsClient,
    token: String,
    invitation: SpotkaInvitationsClient.Invitation,
    locations: List<SpotkaInvitationsClient.LocationCandidate>
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    client.setLocationCandidates(token, invitation.id, invitation.version, locations)
