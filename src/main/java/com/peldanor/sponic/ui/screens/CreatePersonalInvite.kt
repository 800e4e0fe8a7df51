/*
 * Creates a personal invite for one invitation and writes the outcome into Compose state owned by
 * the caller. The create request goes through callWithRefresh. On success the share text and
 * invite id are set, an optimistic row is merged into the list, and the list is then reloaded from
 * the server. Failures end up in personalInviteError. The function only ever clears
 * personalInviteCreating and never sets it.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun createPersonalInvite(
    msgUpdateFailed: String,
    invitation: SpotkaInvitationsClient.Invitation,
    firstName: String,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    personalInviteError: MutableState<String?>,
    personalInviteMessage: MutableState<String?>,
    personalInviteId: MutableState<String?>,
    personalInviteRows: MutableState<List<SpotkaInvitationsClient.PersonalEventInviteRow>>,
    rankingSpinnerBudgetMs: Long,
    personalInviteRowsLoading: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    personalInviteCreating: MutableState<Boolean>,
) {
    try {
        // A null result is handled below as a sign-in problem, separate from an Error the server
        // returns.
        val createResult = callWithRefresh(authToken, refreshAuthToken, createPersonalInviteCall(client, invitation, firstName))
        when (createResult) {
            is SpotkaInvitationsClient.Result.Ok -> {
                val data = createResult.data.data
                // Prefer the share message, fall back to the public URL.
                val message = data?.share_message?.takeIf { it.isNotBlank() }
                    ?: data?.public_url?.takeIf { it.isNotBlank() }
                // An Ok response with no usable text still counts as a failure. For example,
                // share_message "" with a non-blank public_url shows the URL, while both blank or
                // null shows msgUpdateFailed.
                if (message == null) {
                    personalInviteError.value = msgUpdateFailed
                } else {
                    personalInviteMessage.value = message
                    // A blank id is stored as null.
                    personalInviteId.value = data?.id?.takeIf { it.isNotBlank() }
                    // This row lets the new invite appear before the reload finishes. When it is
                    // null, the current rows are left as they are.
                    val optimistic = personalInviteRowFromCreate(invitation.id, data, firstName)
                    if (optimistic != null) {
                        personalInviteRows.value =
                            mergePersonalInviteRows(personalInviteRows.value, listOf(optimistic))
                    }
                    // The reload happens only after a successful create that produced a message,
                    // and after the optimistic merge.
                    reloadPersonalInviteRows(rankingSpinnerBudgetMs, personalInviteRowsLoading, client, invitation, authToken, refreshAuthToken, personalInviteRows)
                }
            }
            is SpotkaInvitationsClient.Result.Error -> {
                personalInviteError.value = errorText(copyStrings, createResult.errorCode, createResult.message)
            }
            null -> personalInviteError.value = msgSignInAgain
        }
    } finally {
        // Because this is in finally, the flag clears on success, on failure, and when the call
        // throws or is cancelled.
        personalInviteCreating.value = false
    }
}
