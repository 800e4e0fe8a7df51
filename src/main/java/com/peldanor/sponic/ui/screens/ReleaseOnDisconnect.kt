/*
 * Handles a room disconnect by releasing the Room that reported it. Only when that instance is
 * still the one held in roomState does it hand the shared session state to markSessionEnded to
 * finish the session. Release always runs first, whether or not the room is current. A failure
 * there is logged rather than thrown, so the state update still happens.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.FernQuestion

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.sentry.android.core.SentryLogcatAdapter

/**
 * This is not a suspend function, so the release and the state update run synchronously on the
 * calling thread.
 */
internal fun releaseOnDisconnect(
    newRoom: Room,
    roomState: MutableState<Room?>,
    mode: String,
    interviewType: String,
    onInterviewCompleted: () -> Unit,
    roomName: MutableState<String?>,
    hostHasEverJoined: MutableState<Boolean>,
    closingOutcomeWire: MutableState<String?>,
    switchingModality: MutableState<Boolean>,
    context: Context,
    status: MutableState<Status>,
    fernPerfT0: MutableLongState,
    remoteParticipant: MutableState<RemoteParticipant?>,
    hostIsSpeaking: MutableState<Boolean>,
    agentPublishedState: MutableState<String?>,
    secondsSinceConnect: MutableIntState,
    waitingForAgentSeconds: MutableIntState,
    lastUserSpeechAtMillis: MutableLongState,
    lastHostSpeechAtMillis: MutableLongState,
    micMonitorAttached: MutableState<Boolean>,
    fernQuestion: MutableState<FernQuestion.State?>,
    copyStrings: Map<String, String>,
    endedNotice: MutableState<String?>,
    feedbackEligible: MutableState<Boolean>,
    feedbackSessionKey: MutableState<String?>,
) {
    // Release the room instance that produced this callback, then clear
    // UI state only if it is still the current room.
    runCatching { newRoom.release() }
        .onFailure { SentryLogcatAdapter.e("VoiceHost", "release on disconnect failed", it) }

    // The check compares references, not equality. For example, if room A from an earlier attempt
    // disconnects after room B was stored, A is released but B's session state stays untouched.
    if (roomState.value !== newRoom) return
    // roomState is passed as the room parameter. At this point it still holds newRoom, which has
    // just been released, because this function does not clear it itself.
    markSessionEnded(
        mode = mode,
        interviewType = interviewType,
        onInterviewCompleted = onInterviewCompleted,
        roomName = roomName,
        hostHasEverJoined = hostHasEverJoined,
        closingOutcomeWire = closingOutcomeWire,
        switchingModality = switchingModality,
        context = context,
        room = roomState,
        status = status,
        fernPerfT0 = fernPerfT0,
        remoteParticipant = remoteParticipant,
        hostIsSpeaking = hostIsSpeaking,
        agentPublishedState = agentPublishedState,
        secondsSinceConnect = secondsSinceConnect,
        waitingForAgentSeconds = waitingForAgentSeconds,
        lastUserSpeechAtMillis = lastUserSpeechAtMillis,
        lastHostSpeechAtMillis = lastHostSpeechAtMillis,
        micMonitorAttached = micMonitorAttached,
        fernQuestion = fernQuestion,
        copyStrings = copyStrings,
        endedNotice = endedNotice,
        feedbackEligible = feedbackEligible,
        feedbackSessionKey = feedbackSessionKey,
    )
}
