/*
 * Revokes one guest invite on the server and reports the outcome through shared Compose state and
 * a disappearing alert. The busy flag is raised before the call and lowered in finally whatever
 * the outcome. On success the list is patched locally rather than reloaded from the server.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

/** Revokes one guest invite, marks it revoked in local state, then alerts. */
suspend fun revokeAndReport(
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    msgSignInAgain: String,
    attendeesHubBusy: MutableState<Boolean>,
    client: SpotkaInvitationsClient,
    invitation: SpotkaInvitationsClient.Invitation,
    invite: SpotkaInvitationsClient.ExternalInvite,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    attendeesHubInvites: MutableState<List<SpotkaInvitationsClient.ExternalInvite>>,
) {
    attendeesHubBusy.value = true
    try {
        val res = callWithRefresh(authToken, refreshAuthToken) { tok ->
            revokeExternalInviteCall(client, invitation, invite, tok)
        }
        when (res) {
            is SpotkaInvitationsClient.Result.Ok -> {
                // Only the entry whose id matches is replaced, with its status set to revoked;
                // order and other entries are kept, and an id not in the list leaves it unchanged.
                val next = attendeesHubInvites.value.map {
                    if (it.id == invite.id) it.copy(status = "revoked") else it
                }
                attendeesHubInvites.value = next
                alert(
                    copyText(
                        copyStrings, "mobile.invitations.external.revoked",
                        fallback = "Invite revoked.",
                    ),
                )
            }
            is SpotkaInvitationsClient.Result.Error -> {
                // A message from the server takes precedence over the localized fallback text.
                alert(
                    res.message ?: copyText(
                        copyStrings, "mobile.invitations.external.revoke_failed",
                        fallback = "Could not revoke that invite.",
                    ),
                )
            }
            // A null result shows the sign-in-again message instead.
            null -> alert(msgSignInAgain)
        }
    } finally {
        attendeesHubBusy.value = false
    }
}
