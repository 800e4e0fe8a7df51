/*
 * Pipes a remote participant's attribute and audio-level flows into Compose state. The function
 * suspends while audio levels are collected, and the attribute collector is a child of the same
 * scope, so cancelling that scope stops both.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * While connected to a remote participant, observes the agent's published state and the remote
 * audio level; otherwise resets the level and the speaking flag.
 */
private suspend fun CoroutineScope.observeRemoteParticipant(
    remoteParticipant: MutableState<RemoteParticipant?>,
    status: MutableState<AssistStatus>,
    hostLevel: Animatable<Float, AnimationVector1D>,
    agentPublishedState: MutableState<String?>,
    hostIsSpeaking: MutableState<Boolean>,
) {
    val rp = remoteParticipant.value
    // The observers start only when a participant exists and the status is Connected; any other
    // combination falls through to the reset below.
    if (rp != null && status.value == AssistStatus.Connected) {
        // Attributes are collected in their own coroutine because the audio-level collection below
        // does not return while its flow keeps emitting.
        launch {
            rp::attributes.flow.collectLatest { attributes ->
                agentPublishedState.value = attributes["lk.agent.state"]
            }
        }
        rp::audioLevel.flow.collectLatest { level ->
            val target = (level * 4f).coerceIn(0f, 1f)
            // This check uses the unscaled level, so a level of 0.01 moves the meter to 0.04
            // without marking the host as speaking. It runs before the animation, which a newer
            // level cancels.
            hostIsSpeaking.value = level > 0.02f
            hostLevel.animateTo(target, tween(durationMillis = 120))
        }
        return
    }
    hostLevel.snapTo(0f)
    hostIsSpeaking.value = false
    // The agent state survives a non-Connected status and is cleared only when there is no
    // participant.
    if (rp == null) {
        agentPublishedState.value = null
    }
}
