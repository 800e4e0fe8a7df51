/*
 * Sends guest invites for one invitation and, only when sending reports success, clears the
 * entered emails and reloads the guest invite list from the server into shared Compose state. The
 * busy flag covers the whole sequence and is lowered in finally, so it drops even when a call
 * throws.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.peldanor.sponic.analytics.Analytics
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

suspend fun sendInvitesToAttendeesHub(
    invitation: SpotkaInvitationsClient.Invitation,
    toSend: List<String>,
    fromContacts: Boolean,
    attendeesHubEmails: SnapshotStateList<String>,
    attendeesHubBusy: MutableState<Boolean>,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    guestEmailsFromContacts: MutableState<Boolean>,
    attendeesHubInvites: MutableState<List<SpotkaInvitationsClient.ExternalInvite>>,
) {
    attendeesHubBusy.value = true
    try {
        val ok = sendExternalInvites(
            alert, copyStrings, msgSignInAgain, client, authToken,
            refreshAuthToken, invitation.id, toSend,
        )
        // When sending fails, the entered emails, the contacts flag and the shown invite list are
        // all left unchanged.
        if (ok) {
            if (fromContacts) Analytics.capture("contacts_invite_sent", mapOf("kind" to "guest_email"))
            guestEmailsFromContacts.value = false
            attendeesHubEmails.clear()
            // Reload the invite list from the server.
            val res = callWithRefresh(authToken, refreshAuthToken) { tok ->
                listExternalInvitesFor(client, invitation, tok)
            }
            // A failed or null reload keeps the old list, while an Ok with no payload clears it to
            // empty.
            if (res is SpotkaInvitationsClient.Result.Ok) {
                attendeesHubInvites.value = res.data.data?.invites ?: emptyList()
            }
        }
    } finally {
        attendeesHubBusy.value = false
    }
}
