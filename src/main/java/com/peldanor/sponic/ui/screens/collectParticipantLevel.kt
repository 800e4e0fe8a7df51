/*
 * Streams the local participant's audio level into a shared percent counter, but only while a
 * participant exists and the status is Connected.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.util.flow

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectParticipantLevel(
    localParticipant: LocalParticipant?,
    micParticipantLevelPercent: AtomicInteger,
    status: MutableState<Status>,
    micMonitorAttached: MutableState<Boolean>,
) {
    // If there is no participant or the status is not Connected, the percent is reset to 0 and the
    // monitor flag is left unchanged.
    if (localParticipant == null || status.value != Status.Connected) {
        micParticipantLevelPercent.set(0)
        return
    }
    micMonitorAttached.value = true
    // This suspends while collecting, and each emitted level is scaled by
    // updateParticipantLevelPercent.
    localParticipant::audioLevel.flow.collectLatest { level ->
        updateParticipantLevelPercent(level, micParticipantLevelPercent)
    }
}
