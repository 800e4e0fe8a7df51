/*
 * Revokes one personal invite and writes the result into Compose state owned by the caller. On
 * success it clears the shown share message and invite id, then reloads the row list. A server
 * error shows a fixed revoke-failed text, and a null result from callWithRefresh asks the user to
 * sign in again. Only personalInviteRevoking is cleared here and never set.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun revokePersonalInvite(
    copyStrings: Map<String, String>,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    inviteId: String,
    authToken: String,
    refreshAuthToken: suspend () -> String,
    personalInviteMessage: MutableState<String?>,
    personalInviteId: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    personalInviteRowsLoading: MutableState<Boolean>,
    invitation: SpotkaInvitationsClient.Invitation,
    personalInviteRows: MutableState<List<SpotkaInvitationsClient.PersonalEventInviteRow>>,
    personalInviteError: MutableState<String>,
    personalInviteRevoking: MutableState<Boolean>,
) {
    try {
        val revokeResult = callWithRefresh(authToken, refreshAuthToken, revokeInviteCall(client, inviteId))
        when (revokeResult) {
            is SpotkaInvitationsClient.Result.Ok -> {
                personalInviteMessage.value = null
                personalInviteId.value = null
                reloadPersonalInviteRows(rankingSpinnerBudgetMs, personalInviteRowsLoading, client, invitation, authToken, refreshAuthToken, personalInviteRows)
            }
            is SpotkaInvitationsClient.Result.Error -> {
                // Unlike createPersonalInvite, this ignores the server's error code and message.
                // The text comes from copyStrings, with an English fallback.
                personalInviteError.value = copyText(copyStrings, "mobile.invitations.external.revoke_failed", fallback = "Could not revoke that invite.")
            }
            null -> personalInviteError.value = msgSignInAgain
        }
    } finally {
        // Because this is in finally, the revoking flag resets even if the call throws or is
        // cancelled.
        personalInviteRevoking.value = false
    }
}
