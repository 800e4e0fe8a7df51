/*
 * Sends a removal request for one question through eventQaSectionWithToken and discards the
 * result, so the busy marker is cleared and reloadTick is bumped whether or not the removal
 * succeeded.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun EventQaRemoveAction(
    client: SpotkaInvitationsClient,
    question: SpotkaInvitationsClient.EventQuestion,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    actionBusyId: MutableState<String?>,
    reloadTick: MutableState<Int>,
) {
    eventQaSectionWithToken(authToken, refreshAuthToken) { token ->
        EventQaRemoveRequest(client, question, token)
    }
    actionBusyId.value = null
    reloadTick.value += 1
}
