/*
 * Forwards kind and ref to the client's openSharedInvitation with the token moved first, returning
 * its result unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

private suspend fun openSharedInvitation(
    client: SpotkaInvitationsClient,
    kind: String,
    ref: String,
    token: String,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.SharedInvitationOpenResponse> =
    client.openSharedInvitation(token, kind, ref)
