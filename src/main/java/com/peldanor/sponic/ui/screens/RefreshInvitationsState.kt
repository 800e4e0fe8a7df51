/*
 * Fetches invitation state through client.state, using the token and the top bar's current
 * language code, and returns the client's result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions

private suspend fun refreshInvitationsState(
    client: SpotkaInvitationsClient,
    topBarActions: SponicaTopBarActions,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.StateResponse> {
    val lang = topBarActions.language.code
    return client.state(token, lang, false)
}
