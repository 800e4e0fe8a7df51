/*
 * Wraps a hero-regeneration request for one invitation as a suspending function that takes the
 * auth token, so the token is supplied at call time.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal class HeroRegenerateCall(
    private val client: SpotkaInvitationsClient,
    private val invitation: SpotkaInvitationsClient.Invitation,
    private val briefPayload: Map<String, Any?>
) : suspend (String) -> SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> {
    /**
     * Sends no prompt and the brief's likeness choice, then returns the client's
     * Result unchanged.
     */
    override suspend fun invoke(token: String): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.MutationResponse> =
        client.regenerateInvitationHero(
            authToken = token,
            id = invitation.id,
            prompt = null,
            includeLikeness = briefPayload["include_likeness"] == true,
            brief = briefPayload,
        )
}
