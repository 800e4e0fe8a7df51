/*
 * Ends an assist session and turns incoming data packets into screen state, working only through
 * MutableState holders passed in by the caller. stopSession launches a coroutine that mutes the
 * local microphone and releases the room, then always hands off to markSessionEnded, which resets
 * the audio route and every session field. markSessionEnded decides feedback eligibility from the
 * room name and host-joined flag before it clears them. handleAssistData decodes a UTF-8 JSON
 * packet and updates the undo flag and the change summary only for "invitation.updated" messages.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Clears all session state; feedback is only offered when the host joined a named session.
private fun markSessionEnded(
    roomNameState: MutableState<String?>,
    hostHasEverJoinedState: MutableState<Boolean>,
    context: Context,
    eventsJobState: MutableState<Job?>,
    roomState: MutableState<Room?>,
    statusState: MutableState<AssistStatus>,
    remoteParticipantState: MutableState<RemoteParticipant?>,
    hostIsSpeakingState: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    copyStrings: Map<String, String>,
    endedNoticeState: MutableState<String?>,
    feedbackSessionKeyState: MutableState<String?>,
    feedbackEligibleState: MutableState<Boolean>,
    notice: String? = null,
) {
    // The key is read here because the room name is cleared at the end of this function.
    val completedSessionKey = roomNameState.value
    // For example, a host who joined room "abc" qualifies, while a blank name or a host who never
    // joined does not.
    val completedConversation = hostHasEverJoinedState.value && !completedSessionKey.isNullOrBlank()
    resetAudioRoute(context)
    // The events job is cancelled before its reference is dropped, so its collector stops.
    eventsJobState.value?.cancel()
    eventsJobState.value = null
    roomState.value = null
    statusState.value = AssistStatus.Idle
    remoteParticipantState.value = null
    // This reset is safe only because the flag was already read into completedConversation.
    hostHasEverJoinedState.value = false
    hostIsSpeakingState.value = false
    agentPublishedState.value = null
    endedNoticeState.value = notice
        ?: t(copyStrings, "mobile.invitation_assist.session_ended_notice", "Chat ended. Your changes are saved. You can go back or start again.")
    // When the session does not qualify, the feedback fields keep whatever values they already
    // had.
    if (completedConversation) {
        feedbackSessionKeyState.value = completedSessionKey
        feedbackEligibleState.value = true
    }
    // The room name is cleared last, after its value was saved as the feedback key.
    roomNameState.value = null
}

private fun stopSession(
    scope: CoroutineScope,
    roomState: MutableState<Room?>,
    roomNameState: MutableState<String?>,
    hostHasEverJoinedState: MutableState<Boolean>,
    context: Context,
    eventsJobState: MutableState<Job?>,
    statusState: MutableState<AssistStatus>,
    remoteParticipantState: MutableState<RemoteParticipant?>,
    hostIsSpeakingState: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    copyStrings: Map<String, String>,
    endedNoticeState: MutableState<String?>,
    feedbackSessionKeyState: MutableState<String?>,
    feedbackEligibleState: MutableState<Boolean>,
) {
    // Inside the coroutine, the microphone is turned off before release, and the safe calls skip
    // both steps when no room is set.
    scope.launch {
        try {
            roomState.value?.localParticipant?.setMicrophoneEnabled(false)
            roomState.value?.release()
        } catch (error: Exception) {
            // The failure is only logged; the finally block still runs the full reset.
            SentryLogcatAdapter.e("InvitationAssist", "stop failed", error)
        } finally {
            // The session state is reset even when stopping the room fails.
            markSessionEnded(
                roomNameState = roomNameState,
                hostHasEverJoinedState = hostHasEverJoinedState,
                context = context,
                eventsJobState = eventsJobState,
                roomState = roomState,
                statusState = statusState,
                remoteParticipantState = remoteParticipantState,
                hostIsSpeakingState = hostIsSpeakingState,
                agentPublishedState = agentPublishedState,
                copyStrings = copyStrings,
                endedNoticeState = endedNoticeState,
                feedbackSessionKeyState = feedbackSessionKeyState,
                feedbackEligibleState = feedbackEligibleState,
            )
        }
    }
}

private fun handleAssistData(
    gson: Gson,
    canUndoState: MutableState<Boolean>,
    undoNoticeState: MutableState<String?>,
    copyStrings: Map<String, String>,
    lastChangeSummaryState: MutableState<String?>,
    bytes: ByteArray,
) {
    try {
        // A null result or any other message type leaves all state unchanged.
        val update = gson.fromJson(String(bytes, Charsets.UTF_8), AssistUpdate::class.java)
        if (update?.type == "invitation.updated") {
            // A missing or false can_undo both count as not undoable.
            canUndoState.value = update.can_undo == true
            // Any earlier undo notice is cleared once a new update arrives.
            undoNoticeState.value = null
            // Without a usable explanation, a generic summary is chosen by whether the change can be undone.
            val explanation = update.explanation
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: if (update.can_undo == true) {
                    t(copyStrings, "mobile.invitation_assist.change_applied", "Fern updated your invitation.")
                } else {
                    t(copyStrings, "mobile.invitation_assist.change_reverted", "Fern reverted the last change.")
                }
            lastChangeSummaryState.value = explanation
        }
    } catch (error: Throwable) {
        // Catching Throwable turns a malformed or non-JSON packet into a warning log instead of a
        // crash.
        SentryLogcatAdapter.w("InvitationAssist", "bad assist data packet", error)
    }
}
