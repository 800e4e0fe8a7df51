/*
 * Shows the confirmation text for a host cancelling an invitation. When anyone has joined, it
 * picks a variant that also gives how many people joined. Each variant has an English fallback for
 * when the copy map lacks its key.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient

@Composable
internal fun HostCancelConfirmBody(
    seated: Int,
    copyStrings: Map<String, String>,
    invitation: SpotkaInvitationsClient.Invitation,
) {
    Text(
        if (seated > 0) {
            copyText(copyStrings, "mobile.invitations.host_cancel.confirm_body_guests",
                args = mapOf("title" to invitation.title, "count" to seated.toString()),
                fallback = "\"{title}\" will be cancelled and {count} people who joined will be told. This cannot be undone.")
        } else {
            copyText(copyStrings, "mobile.invitations.host_cancel.confirm_body",
                args = mapOf("title" to invitation.title),
                fallback = "\"{title}\" will be cancelled. This cannot be undone.")
        },
    )
}
