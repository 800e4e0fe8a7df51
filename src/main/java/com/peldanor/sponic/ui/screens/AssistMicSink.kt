/*
 * Receives buffers as an AudioTrackSink and feeds each one to the same assistAudioLevelPercent
 * helper as AssistMicBufferCallback, passing any non-null level to the callback.
 */
package com.peldanor.sponic.ui.screens

import java.nio.ByteBuffer
import livekit.org.webrtc.AudioTrackSink

internal class AssistMicSink(
    private val onLevelPercent: (Int) -> Unit,
) : AudioTrackSink {
    override fun onData(
        audioBuffer: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        captureTimeNs: Long,
    ) {
        val pct = assistAudioLevelPercent(audioBuffer, bitsPerSample, channels, frames)
        // A null level is dropped, so the callback only sees computed values.
        if (pct != null) onLevelPercent(pct)
    }
}
