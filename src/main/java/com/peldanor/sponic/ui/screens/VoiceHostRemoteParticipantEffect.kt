/*
 * Mirrors a remote LiveKit participant's audio level and metadata into Compose state while the
 * call is connected. The effect restarts whenever the participant, the perf anchor or the status
 * changes. On a connected participant it collects metadata in a child coroutine and audio level in
 * the effect's own coroutine; otherwise it resets the meter. Audio level drives the animated
 * meter, the speaking flag, the one-time first-audio perf mark and the host speech timestamp that
 * VoiceHostWaitingLoop compares against.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.flow

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
internal fun VoiceHostRemoteParticipantEffect(
    hostLevel: Animatable<Float, AnimationVector1D>,
    remoteParticipantState: MutableState<RemoteParticipant?>,
    fernPerfT0State: MutableLongState,
    statusState: MutableState<Status>,
    agentPublishedState: MutableState<String?>,
    hostIsSpeakingState: MutableState<Boolean>,
    fernPerfFirstAudioDoneState: MutableState<Boolean>,
    mode: String,
    interviewType: String,
    lastHostSpeechAtMillisState: MutableLongState,
    waitingForAgentSecondsState: MutableIntState
) {
    val remoteParticipant by remoteParticipantState
    val fernPerfT0 by fernPerfT0State
    val status by statusState

    // Keying on fernPerfT0 means a new perf run cancels both collectors and restarts them with a
    // fresh anchor.
    LaunchedEffect(remoteParticipant, fernPerfT0, status) {
        val rp = remoteParticipant
        // First audio is only recorded for the perf run that was current when this effect started.
        val fernPerfAnchor = fernPerfT0
        if (rp != null && status == Status.Connected) {
            launch {
                rp::metadata.flow.collectLatest { metadata ->
                    agentPublishedState.value = metadata
                }
            }
            // collectLatest cancels an unfinished animateTo when a newer level arrives, so the
            // meter tracks the latest sample. The flags are set before the animation, so a sample
            // that is overtaken still marks the host's speech. For example, level 0.1 shows as
            // 0.4, and anything from 0.25 up saturates at 1.
            rp::audioLevel.flow.collectLatest { level ->
                val displayed = (level * 4f).coerceIn(0f, 1f)
                hostIsSpeakingState.value = level > 0.02f
                if (hostIsSpeakingState.value) {
                    if (!fernPerfFirstAudioDoneState.value && fernPerfT0State.value == fernPerfAnchor) {
                        fernPerfFirstAudioDoneState.value = true
                        fernPerfPhase(fernPerfT0State, mode, interviewType, "fern:first_audio")
                    }
                    lastHostSpeechAtMillisState.value = System.currentTimeMillis()
                    waitingForAgentSecondsState.value = 0
                }
                hostLevel.animateTo(displayed, tween(120))
            }
            // This return keeps the reset below off the connected path.
            return@LaunchedEffect
        }
        // Reached when disconnected or without a participant; metadata survives a status change
        // while the participant remains.
        hostLevel.snapTo(0f)
        hostIsSpeakingState.value = false
        // Only clear when there is no participant.
        if (rp == null) {
            agentPublishedState.value = null
        }
    }
}
