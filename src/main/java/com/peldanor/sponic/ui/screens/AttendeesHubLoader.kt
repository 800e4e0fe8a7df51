/*
 * Fetches the external invites for one invitation and publishes them, along with a loading flag,
 * through MutableState slots the caller holds. A call to invoke does all of the work, and the
 * class keeps no state between calls.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaInvitationsClient

import kotlin.collections.emptyList

/**
 * Loads the per-invitation external-invite list for the active
 * target into the `attendeesHubInvites` state slot.
 *
 * Only runs when `target.canInviteHub` is set and a hub invitation
 * is present.
 *
 * Any error result leaves the list empty.
 */
internal class AttendeesHubLoader(
    private val target: AttendeesSheetTarget,
    private val hubInvitation: SpotkaInvitationsClient.Invitation?,
    private val attendeesHubLoading: MutableState<Boolean>,
    private val client: SpotkaInvitationsClient,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val attendeesHubInvites: MutableState<
        List<SpotkaInvitationsClient.ExternalInvite>
        >,
) {
    /**
     * Being a suspend operator, the loader is called like a function from a coroutine. Each call
     * runs one full fetch.
     */
    suspend operator fun invoke() {
        // If either check fails, it returns before touching the loading flag or the list, so both
        // keep their previous values.
        if (!target.canInviteHub || hubInvitation == null) return
        attendeesHubLoading.value = true
        // The request goes through callWithRefresh, which is given the stored token and the
        // refresh function. The lambda receives the token to use for the request.
        when (
            val result = callWithRefresh(authToken, refreshAuthToken) { token ->
                client.listExternalInvites(authToken = token, invitationId = target.invitationId)
            }
        ) {
            is SpotkaInvitationsClient.Result.Ok -> {
                // A response whose data is null produces an empty list, the same as the error
                // branch.
                attendeesHubInvites.value = result.data.data?.invites.orEmpty()
            }
            is SpotkaInvitationsClient.Result.Error, null -> {
                // Silently fall back to an empty list.
                attendeesHubInvites.value = emptyList()
            }
        }
        // The flag is cleared only after one of the two branches has written the list, so
        // observers never see loading end before the list is in place.
        attendeesHubLoading.value = false
    }
}
