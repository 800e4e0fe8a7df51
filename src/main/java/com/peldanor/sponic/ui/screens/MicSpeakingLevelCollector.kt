/*
 * Does for the speaking flag what MicParticipantLevelCollector does for level. While the status is
 * Connected it collects isSpeaking into a shared percent through MicSpeakingLevelMapper, and
 * otherwise it sets 0.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.util.flow
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.collectLatest

private class MicSpeakingLevelCollector(
    private val localParticipant: LocalParticipant?,
    private val micSpeakingLevelPercent: AtomicInteger,
    private val status: MutableState<AssistStatus>,
) {
    suspend fun collect() {
        // The status is checked only at entry, so leaving Connected later neither stops collection
        // nor resets the value.
        if (localParticipant != null && status.value == AssistStatus.Connected) {
            val mapper = MicSpeakingLevelMapper(micSpeakingLevelPercent)
            SpeakingRef(localParticipant).reference.flow.collectLatest { speaking ->
                mapper.map(speaking)
            }
        } else {
            micSpeakingLevelPercent.set(0)
        }
    }
}
