/*
 * Feeds a 0–100 microphone level into a shared AtomicInteger from the local audio track, but only
 * while the status is Connected. collect polls for the published microphone track and attaches a
 * buffer callback and a sink that both write the clamped level. It then suspends until its
 * coroutine is cancelled and detaches both on the way out. In every other case the level is left
 * at 0.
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

private class MicBufferLevelCollector(
    private val localParticipant: LocalParticipant?,
    private val micBufferLevelPercent: AtomicInteger,
    private val status: MutableState<AssistStatus>,
) {
    suspend fun CoroutineScope.collect() {
        val lp = localParticipant
        // The status is read once, at entry, so a later switch to Connected needs a fresh call.
        if (lp == null || status.value != AssistStatus.Connected) {
            micBufferLevelPercent.set(0)
            return
        }
        micBufferLevelPercent.set(0)
        // Wait for the microphone track to be published, checking every 100 ms up to 30 times.
        repeat(30) {
            // Because repeat is inline, this return leaves collect itself. After 30 misses, about
            // 3 s, collect ends with the level still 0.
            if (!isActive) return
            val track = lp.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
            if (track != null) {
                val onBuffer = AssistMicBufferCallback { level ->
                    micBufferLevelPercent.set(level.toInt().coerceIn(0, 100))
                }
                val sink = AssistMicSink { level ->
                    micBufferLevelPercent.set(level.toInt().coerceIn(0, 100))
                }
                track.setAudioBufferCallback(onBuffer)
                track.addSink(sink)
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
}
