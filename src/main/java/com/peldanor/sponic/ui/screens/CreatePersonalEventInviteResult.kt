/*
 * Creates a personal event invite from the invitation's id and the given first name, and returns
 * the client's Result unchanged, leaving failures for the caller to handle.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

suspend fun createPersonalEventInviteResult(
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    firstName: String,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.PersonalEventInviteResponse> =
    client.createPersonalEventInvite(
        authToken = token,
        invitationRef = invitation.id,
        recipientFirstName = firstName,
    )
