/*
 * Invites one email address as a member of the given invitation and returns the client's result
 * unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun inviteMemberByEmail(
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    email: String,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    client.inviteMember(token, invitation.id, email)
