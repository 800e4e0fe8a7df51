/*
 * Forwards the token, invitation reference and question body to the client's ask call, for
 * EventQaAskAction's token lambda.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun EventQaAskRequest(
    client: SpotkaInvitationsClient,
    invitationRef: String,
    body: String,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.EventQaAskResponse> =
    client.askEventQuestion(token, invitationRef, body)
