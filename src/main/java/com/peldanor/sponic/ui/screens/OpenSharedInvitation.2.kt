/*
 * Opens an invitation from a shared link and puts the invitations screen on it. It checks the
 * link's kind and ref, skips a link already handled, and asks the server to open it. On error it
 * shows a message and returns. On success it records the link as handled and clears the match
 * search. For the viewer's own invitation it reloads and merges the full state; for someone else's
 * it puts that invitation at the top of the matches. Last it sets the preview, focus and tab
 * state, then calls onOpenFullScreenEvent.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions

internal suspend fun openSharedInvitation(
    sharedInvitationKind: String?,
    sharedInvitationRef: String?,
    alert: DisappearingAlertController,
    msgSharedOpenFailed: String,
    onOpenFullScreenEvent: (String) -> Unit,
    copyStrings: Map<String, String>,
    msgSharedSignIn: String,
    handledSharedInvitationKey: MutableState<String?>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    matchQuery: MutableState<String>,
    matchResults: MutableState<List<SpotkaInvitationsClient.Match>?>,
    matchesFavoritesOnly: MutableState<Boolean>,
    topBarActions: SponicaTopBarActions?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    sharedInvitationPreviewId: MutableState<String?>,
    sharedFocusInvitationId: MutableState<String?>,
    sharedFocusTab: MutableIntState,
    selectedTab: MutableState<Int>
) {
    // A null kind, or any kind other than "generic" or "personal", returns without an alert, as
    // does a null or blank ref.
    val kind = sharedInvitationKind?.takeIf { it == "generic" || it == "personal" } ?: return
    val ref = sharedInvitationRef?.trim()?.takeIf { it.isNotEmpty() } ?: return
    // The key joins kind and ref, e.g. kind "personal" and ref " ab1 " give "personal|ab1". If
    // that key is already stored, the link is not opened again.
    val openKey = "$kind|$ref"
    if (handledSharedInvitationKey.value == openKey) return
    // A null result means no usable session, so the sign-in message is shown.
    val open = callWithRefresh(authToken, refreshAuthToken) { token -> client.openSharedInvitation(token, kind, ref) }
    when (open) { is SpotkaInvitationsClient.Result.Ok -> Unit
        is SpotkaInvitationsClient.Result.Error -> {
            // Errors after which the same shared link is not tried again.
            val terminal = open.errorCode in setOf(
            "invalid_request",
            "personal_event_invite_claimed",
            "personal_event_invite_already_used",
            "personal_event_invite_expired",
            "personal_event_invite_revoked",
            "personal_event_invite_not_found",
            "invitation_not_found",
            "event_over"
            )
            // Other error codes leave the key unset, so the same link can be tried again later.
            if (terminal) handledSharedInvitationKey.value = openKey
            // Two codes use copyText with a fallback, and the rest of the listed codes use fixed
            // text. An unknown code shows the server message if it is not blank, else
            // msgSharedOpenFailed.
            val msg = when (open.errorCode) {
                "personal_event_invite_not_found" -> "This shared event is no longer available."
                "personal_event_invite_expired" -> "This personalized invite has expired."
                "invitation_not_found" -> "This shared event is no longer available."
                "personal_event_invite_claimed" -> "This personalized invite is already linked to another account."
                "event_over" -> copyText(copyStrings, "mobile.invitations.join.event_over", fallback = "This event has already ended.")
                "personal_event_invite_revoked" -> "This personalized invite was withdrawn."
                "personal_event_invite_already_used" -> copyText(copyStrings, "mobile.invitations.shared.used", fallback = "This personalized invite has already been used.")
                else -> open.message?.takeIf { it.isNotBlank() } ?: msgSharedOpenFailed
            }
            alert(msg); return
        }
        null -> { alert(msgSharedSignIn); return }
    }
    val openData = open.data.data; val invitationId = openData?.invitation_id?.takeIf { it.isNotBlank() }
    // A missing payload or a blank invitation_id is a failure, and the key is not stored.
    if (openData == null || invitationId == null) { alert(msgSharedOpenFailed); return }
    handledSharedInvitationKey.value = openKey
    matchQuery.value = ""
    matchResults.value = null
    matchesFavoritesOnly.value = false
    if (openData.owned_by_viewer) {
        val fresh = callWithRefresh(authToken, refreshAuthToken) {
            when (val result = client.getState(authToken = it)) { is SpotkaInvitationsClient.Result.Ok -> result
                is SpotkaInvitationsClient.Result.Error -> {
                    // runCatching drops any exception from onSessionExpired. The error is still
                    // returned to callWithRefresh.
                    if (result.errorCode == "unauthorized") runCatching { topBarActions?.onSessionExpired?.invoke() }
                    result
                }
            }
        }
        // Only a successful reload is merged; on an error the current state is kept.
        if (fresh is SpotkaInvitationsClient.Result.Ok) state.value = mergeInvitationState(state.value, fresh.data)
    }
    val openedInvitation = openData.invitation.takeUnless { openData.owned_by_viewer }
    val currentState = state.value
    // The opened invitation moves to the top with no duplicate, e.g. matches [B, A] with A opened
    // give [A, B]. Nothing changes if state has not loaded yet.
    if (openedInvitation != null && currentState != null) state.value = currentState.copy(matches = listOf(openedInvitation) + currentState.matches.filter { it.invitation_id != openedInvitation.invitation_id })
    // The preview id stays null for the viewer's own invitations.
    sharedInvitationPreviewId.value = openedInvitation?.invitation_id
    sharedFocusInvitationId.value = invitationId
    // Own invitations open on tab 0, invitations from others on tab 1.
    val focusTab = if (openData.owned_by_viewer) 0 else 1
    sharedFocusTab.intValue = focusTab
    selectedTab.value = sharedFocusTab.intValue
    // Navigation comes last, after the state, focus and tab are set.
    onOpenFullScreenEvent(invitationId)
}
