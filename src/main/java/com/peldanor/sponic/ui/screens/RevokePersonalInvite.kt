/*
 * Revokes one personal invite row through the client, using whatever token callWithRefresh passes
 * to the request lambda. On success it clears the shown invite id and message if they belong to
 * the revoked row, then reloads the row list. Any other result only sets personalInviteError to
 * localized copy. The revoking-row marker is cleared on every exit path.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.revokePersonalInvite(
    rowId: String,
    copyStrings: Map<String, String>,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    personalInviteId: MutableState<String?>,
    personalInviteMessage: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    personalInviteRowsLoading: MutableState<Boolean>,
    invitation: SpotkaInvitationsClient.Invitation,
    personalInviteRows: MutableState<List<SpotkaInvitationsClient.PersonalEventInviteRow>>,
    personalInviteError: MutableState<String?>,
    personalInviteRowRevokingId: MutableState<String?>,
) {
    // The finally block resets personalInviteRowRevokingId even when the request or the reload
    // throws or the coroutine is cancelled, so a row never stays marked as revoking.
    try {
        when (
            val r = callWithRefresh(authToken, refreshAuthToken) { tok ->
                client.revokePersonalEventInvite(tok, rowId)
            }
        ) {
            is SpotkaInvitationsClient.Result.Ok -> {
                // Only the revoked invite's display is cleared: with personalInviteId "b" and
                // rowId "a", the message stays.
                if (personalInviteId.value == rowId) {
                    personalInviteMessage.value = null
                    personalInviteId.value = null
                }
                reloadPersonalInviteRows(
                    rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
                    personalInviteRowsLoading = personalInviteRowsLoading,
                    client = client,
                    invitation = invitation,
                    authToken = authToken,
                    refreshAuthToken = refreshAuthToken,
                    personalInviteRows = personalInviteRows,
                )
            }
            else ->
                personalInviteError.value = copyText(
                    copyStrings,
                    "mobile.invitations.external.revoke_failed",
                    fallback = "Could not revoke that invite.",
                )
        }
    } finally {
        personalInviteRowRevokingId.value = null
    }
}
