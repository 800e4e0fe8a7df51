/*
 * Feeds the local participant's audio level into a shared percent through
 * MicParticipantLevelMapper while the status is Connected. Otherwise it sets the percent to 0 and
 * returns.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.util.flow
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.collectLatest

private class MicParticipantLevelCollector(
    private val localParticipant: LocalParticipant?,
    private val micParticipantLevelPercent: AtomicInteger,
    private val status: MutableState<AssistStatus>,
) {
    suspend fun collect() {
        if (localParticipant != null && status.value == AssistStatus.Connected) {
            val mapper = MicParticipantLevelMapper(micParticipantLevelPercent)
            // Stays suspended for as long as the property flow runs. collectLatest drops a pending
            // mapping when a newer level arrives.
            LocalAudioLevelRef(localParticipant).reference.flow.collectLatest { level ->
                mapper.map(level)
            }
        } else {
            micParticipantLevelPercent.set(0)
        }
    }
}
