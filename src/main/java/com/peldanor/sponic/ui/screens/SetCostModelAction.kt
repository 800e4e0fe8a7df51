/*
 * Forwards a cost model choice for an invitation to the client.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/**
 * The price may be null, and the id and version come from the given invitation.
 */
suspend fun setCostModelAction(
    client: SpotkaInvitationsClient,
    token: String,
    invitation: SpotkaInvitationsClient.Invitation,
    model: String,
    price: Double?
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
    client.setCostModel(token, invitation.id, invitation.version, model, price)
