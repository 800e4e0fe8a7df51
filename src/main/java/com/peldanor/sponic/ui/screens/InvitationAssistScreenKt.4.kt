/*
 * Handles two actions on the invitation assist screen: reverting the invitation's last change
 * through SpotkaInvitationsClient, and reacting to the screen's lifecycle stopping. The undo path
 * is guarded by a busy flag, sends the request, retries once with a refreshed token on a 401, and
 * then updates the Compose state that drives the undo affordance, the notice text and the change
 * summary. The stop handler acts only on a non-idle session: it either hands the current room to
 * the lifecycle observer in a coroutine or stops the session at once.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.peldanor.sponic.network.SpotkaInvitationsClient
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun invitationAssistScreenUndoLastChange(
    scope: CoroutineScope,
    liveTokenDelegate: androidx.compose.runtime.MutableState<String?>,
    undoBusyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    invitationsClient: SpotkaInvitationsClient,
    invitationId: String,
    refreshAuthToken: suspend () -> String?,
    canUndoDelegate: androidx.compose.runtime.MutableState<Boolean>,
    copyStrings: Map<String, String>,
    undoNoticeDelegate: androidx.compose.runtime.MutableState<String>,
    // Cleared on a successful revert (its undo is consumed).
    lastChangeSummaryDelegate: androidx.compose.runtime.MutableState<String?>,
) {
    // If no token comes from liveTokenDelegate, nothing is sent, and because this return comes
    // before the busy flag is set, the flag is left untouched.
    val initialToken = invitationAssistScreenLambda19(liveTokenDelegate) ?: return
    // A tap while an undo is already in flight is dropped, so two revert requests are never sent
    // for one change.
    if (invitationAssistScreenLambda64(undoBusyDelegate)) return
    invitationAssistScreenLambda65(undoBusyDelegate, true)
    scope.launch {
        var res = invitationsClient.undoLastChange(initialToken, invitationId)
        // Only one retry is made. If the refreshed token is null or blank, res keeps the original
        // 401 error and falls through to the generic failure message.
        if (res is SpotkaInvitationsClient.Result.Error && res.statusCode == 401) {
            val fresh = refreshAuthToken()?.takeIf { it.isNotBlank() }
            if (fresh != null) {
                // The fresh token is written back to liveTokenDelegate so that later requests
                // start with it instead of the expired one.
                invitationAssistScreenLambda20(liveTokenDelegate, fresh)
                res = invitationsClient.undoLastChange(fresh, invitationId)
            }
        }
        when (res) {
            is SpotkaInvitationsClient.Result.Ok -> {
                // Revert done — nothing is left to undo; hide the affordance, surface the
                // reply and drop the describe line too.
                invitationAssistScreenLambda62(canUndoDelegate, false)
                invitationAssistScreenLambda68(undoNoticeDelegate, invitationAssistScreenT(
                    copyStrings, "mobile.invitation_assist.change_reverted", "Fern reverted the last change."))
                invitationAssistScreenLambda59(lastChangeSummaryDelegate, null)
            }
            is SpotkaInvitationsClient.Result.Error -> {
                // The errorCode "nothing_to_undo" gets its own message. Any other error code gets
                // the retry wording, and only "nothing_to_undo" also hides the undo control, so a
                // transient failure can be retried.
                invitationAssistScreenLambda68(undoNoticeDelegate, if (res.errorCode == "nothing_to_undo")
                    invitationAssistScreenT(copyStrings, "mobile.invitation_assist.nothing_to_undo", "There's no recent change to undo.")
                else invitationAssistScreenT(copyStrings, "mobile.invitation_assist.undo_failed", "Couldn't undo just now — try again."))
                // Nothing left to undo — no point keeping the affordance.
                if (res.errorCode == "nothing_to_undo") invitationAssistScreenLambda62(canUndoDelegate, false)
            }
        }
        // This runs after either branch and releases the guard set before the launch, allowing the
        // next undo.
        invitationAssistScreenLambda65(undoBusyDelegate, false)
    }
}

private fun onAssistScreenStop(scope: CoroutineScope, statusDelegate: androidx.compose.runtime.MutableState<AssistStatus>, roomDelegate: androidx.compose.runtime.MutableState<Room?>, roomNameDelegate: androidx.compose.runtime.MutableState<String>, hostHasEverJoinedDelegate: androidx.compose.runtime.MutableState<Boolean>, context: Context, eventsJobDelegate: androidx.compose.runtime.MutableState<Job?>, remoteParticipantDelegate: androidx.compose.runtime.MutableState<RemoteParticipant?>, hostIsSpeakingDelegate: androidx.compose.runtime.MutableState<Boolean>, agentPublishedStateDelegate: androidx.compose.runtime.MutableState<Boolean>, S: Map<String, String>, endedNoticeDelegate: androidx.compose.runtime.MutableState<String>, feedbackSessionKeyDelegate: androidx.compose.runtime.MutableState<String>, feedbackEligibleDelegate: androidx.compose.runtime.MutableState<Boolean>, owner: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
    // Only ON_STOP while the status is not Idle triggers teardown. Other events, and stops with no
    // active session, are ignored.
    if (event == Lifecycle.Event.ON_STOP && invitationAssistScreenLambda7(statusDelegate) != AssistStatus.Idle) {
        // With a room, the rest runs in a coroutine; without one, stop the session at once.
        val r = invitationAssistScreenLambda10(roomDelegate)
        if (r != null) {
            // The room is read into r before launching, so the coroutine works on the room that
            // existed at stop time even if roomDelegate changes afterward.
            scope.launch {
                invitationAssistLifecycleObserver(r, statusDelegate, scope, roomDelegate, roomNameDelegate, hostHasEverJoinedDelegate, context, eventsJobDelegate, remoteParticipantDelegate, hostIsSpeakingDelegate, agentPublishedStateDelegate, S, endedNoticeDelegate, feedbackSessionKeyDelegate, feedbackEligibleDelegate)
            }
        } else {
            invitationAssistScreenStopSession(scope, roomDelegate, roomNameDelegate, hostHasEverJoinedDelegate, context, eventsJobDelegate, statusDelegate, remoteParticipantDelegate, hostIsSpeakingDelegate, agentPublishedStateDelegate, S, endedNoticeDelegate, feedbackSessionKeyDelegate, feedbackEligibleDelegate)
        }
    }
}
