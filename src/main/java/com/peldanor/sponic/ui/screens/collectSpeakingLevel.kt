/*
 * Mirrors the local participant's isSpeaking flag into a shared percent counter, but only while a
 * participant exists and the status is Connected.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.util.flow

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectSpeakingLevel(
    localParticipant: LocalParticipant?,
    micSpeakingLevelPercent: AtomicInteger,
    status: MutableState<Status>,
) {
    // The counter is zeroed so that no earlier speaking value is left in it.
    if (localParticipant == null || status.value != Status.Connected) {
        micSpeakingLevelPercent.set(0)
        return
    }
    // Each emission becomes 35 or 0.
    localParticipant::isSpeaking.flow.collectLatest { speaking ->
        updateSpeakingLevelPercent(speaking, micSpeakingLevelPercent)
    }
}
