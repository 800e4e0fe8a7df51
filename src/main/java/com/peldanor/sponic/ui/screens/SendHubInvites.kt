/*
 * Sends the queued external email invites for the hub's invitation, then reloads its list of
 * external invites. The queue pairs an invitation id with emails and is sent only when that id
 * matches, the list is non-empty and the invitation is published. The busy flag stays set across
 * the whole network sequence.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

internal suspend fun sendHubInvites(
    hubInvitation: SpotkaInvitationsClient.Invitation?,
    attendeesHubEmails: SnapshotStateList<String>,
    pendingHubInviteEmails: MutableState<Pair<String, List<String>>?>,
    attendeesHubBusy: MutableState<Boolean>,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    attendeesHubInvites: MutableState<List<SpotkaInvitationsClient.ExternalInvite>>,
) {
    val pending = pendingHubInviteEmails.value
    val toSend = pending?.second ?: emptyList()
    if (pending == null || hubInvitation == null) return
    // A queue recorded for another invitation is left in place rather than sent here.
    if (pending.first != hubInvitation.id || toSend.isEmpty()) return
    // External invites are only sent for published invitations.
    if (hubInvitation.status != "published") return
    attendeesHubBusy.value = true
    try {
        val ok = sendExternalInvites(
            alert,
            copyStrings,
            msgSignInAgain,
            client,
            authToken,
            refreshAuthToken,
            hubInvitation.id,
            toSend,
        )
        // On failure the queue and the email list stay for a retry, and finally still clears the
        // busy flag.
        if (!ok) return
        pendingHubInviteEmails.value = null
        attendeesHubEmails.clear()
        // A failed reload is ignored, and the previous invite list stays.
        when (val ir = callWithRefresh(authToken, refreshAuthToken) { t ->
            client.listExternalInvites(t, hubInvitation.id)
        }) {
            is SpotkaInvitationsClient.Result.Ok -> {
                attendeesHubInvites.value = ir.data.data?.invites ?: emptyList()
            }
            else -> {}
        }
    } finally {
        attendeesHubBusy.value = false
    }
}
