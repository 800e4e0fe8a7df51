/*
 * Publishes the local microphone level as a 0–100 percent in a shared AtomicInteger while the call
 * is Connected, and sets a Compose flag once monitoring is attached. A buffer callback and a sink
 * write the same integer, so the latest report wins.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Waits for the microphone track to be published, then attaches level monitors to it until cancelled. */
internal suspend fun CoroutineScope.monitorMicLevel(
    localParticipant: LocalParticipant?,
    micBufferLevelPercent: AtomicInteger,
    statusDelegate: MutableState<Status>,
    micMonitorAttachedDelegate: MutableState<Boolean>,
) {
    // Without a participant or a Connected status, zero the level and clear the flag.
    if (localParticipant == null || statusDelegate.value != Status.Connected) {
        micMonitorAttachedDelegate.value = false
        micBufferLevelPercent.set(0)
        return
    }

    micMonitorAttachedDelegate.value = false
    micBufferLevelPercent.set(0)

    // Poll for the published microphone track, up to 30 times at 100 ms intervals.
    repeat(30) {
        if (!isActive) return
        val track =
            localParticipant
                .getTrackPublication(Track.Source.MICROPHONE)
                ?.track
                // as? yields null for a missing track or one that is not a LocalAudioTrack; after
                // 30 misses the function returns with the flag still false.
                as? LocalAudioTrack
        if (track != null) {
            // Levels are truncated to Int and clamped, so 130 stores 100 and -4 stores 0.
            val bufferCallback =
                MicLevelBufferCallback { level ->
                    micBufferLevelPercent.set(level.toInt().coerceIn(0, 100))
                }
            track.setAudioBufferCallback(bufferCallback)
            val sink =
                MicLevelAudioTrackSink { level ->
                    micBufferLevelPercent.set(level.toInt().coerceIn(0, 100))
                }
            track.addSink(sink)
            micMonitorAttachedDelegate.value = true
            // Suspends until cancelled; the finally block then detaches both listeners.
            try {
                awaitCancellation()
            } finally {
                track.setAudioBufferCallback(null)
                track.removeSink(sink)
            }
        }
        delay(100)
    }
}
