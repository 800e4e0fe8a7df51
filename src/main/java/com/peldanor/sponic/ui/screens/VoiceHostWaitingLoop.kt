/*
 * Tracks how long the user has been waiting for the host to answer. It updates
 * waitingForAgentSecondsState every 250 ms, but only while connected and after the host has joined
 * at least once. On each tick, a mic level of 8 or more counts as user speech, which stamps the
 * time and zeros the counter. Otherwise the counter grows only while the host is silent and the
 * user spoke after the host last did, using the host timestamp written by
 * VoiceHostRemoteParticipantEffect. Leaving that state resets the counter and both timestamps.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.ui.screens.VoiceHostScreenHelpers.Companion.currentMicLevelPercent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.delay

@Composable
internal fun VoiceHostWaitingLoop(
    statusState: MutableState<Status>,
    hostHasEverJoinedState: MutableState<Boolean>,
    micBufferLevelPercent: AtomicInteger,
    micParticipantLevelPercent: AtomicInteger,
    micSpeakingLevelPercent: AtomicInteger,
    lastUserSpeechAtMillisState: MutableLongState,
    waitingForAgentSecondsState: MutableIntState,
    hostIsSpeakingState: MutableState<Boolean>,
    lastHostSpeechAtMillisState: MutableLongState
) {
    val status by statusState
    val hostHasEverJoined by hostHasEverJoinedState

    LaunchedEffect(status, hostHasEverJoined) {
        if (status != Status.Connected || !hostHasEverJoined) {
            waitingForAgentSecondsState.value = 0
            lastUserSpeechAtMillisState.value = 0L
            lastHostSpeechAtMillisState.value = 0L
            return@LaunchedEffect
        }
        while (true) {
            // Count the seconds since the user last spoke while the host has not answered yet.
            val now = System.currentTimeMillis()
            val level = currentMicLevelPercent(
                micBufferLevelPercent,
                micParticipantLevelPercent,
                micSpeakingLevelPercent
            )
            if (level >= 8) {
                lastUserSpeechAtMillisState.value = now
                waitingForAgentSecondsState.value = 0
            } else {
                val lastUser = lastUserSpeechAtMillisState.value
                val lastAgent = lastHostSpeechAtMillisState.value
                // For example, if the user last spoke at 10000 ms, the host last spoke at 8000 ms
                // and it is now 13500 ms, the counter shows 3.
                if (!hostIsSpeakingState.value && lastUser > lastAgent) {
                    waitingForAgentSecondsState.value =
                        ((now - lastUser) / 1000L).toInt().coerceAtLeast(0)
                } else {
                    waitingForAgentSecondsState.value = 0
                }
            }
            delay(250)
        }
    }
}
