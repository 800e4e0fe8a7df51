/*
 * Forwards the token and the question's id to the client's retract call, as the token lambda that
 * EventQaRetractAction runs.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun EventQaRetractRequest(
    client: SpotkaInvitationsClient,
    question: SpotkaInvitationsClient.EventQuestion,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.EventQaStatusResponse> =
    client.retractEventQuestion(token, question.id)
