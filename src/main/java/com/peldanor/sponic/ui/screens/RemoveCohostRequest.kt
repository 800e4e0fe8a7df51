/*
 * Wraps one co-host removal call as a suspend function of the auth token, with the client,
 * invitation id and co-host id fixed up front.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

// Removes the viewer as co-host of the invitation with the given auth token.
internal class RemoveCohostRequest(
    private val client: SpotkaInvitationsClient,
    private val id: String,
    private val meAsCohost: String,
) {
    /**
     * The token is a parameter rather than a field, so the caller supplies it at call time.
     */
    suspend operator fun invoke(token: String) = client.removeCohost(token, id, meAsCohost)
}
