/*
 * Measures every captured buffer with audioLevelPercent while capture is running.
 */
package com.peldanor.sponic.ui.screens

import io.livekit.android.audio.AudioBufferCallback

/**
 * Forwards the mic level of each captured buffer and leaves the capture time unchanged.
 */
internal class MicLevelBufferCallback(
    private val onLevelPercent: (Int) -> Unit,
) : AudioBufferCallback {
    override fun onBuffer(
        audioBuffer: java.nio.ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        captureTimeNs: Long,
    ): Long {
        // A null level is dropped, so onLevelPercent fires only for buffers that produced a
        // percentage.
        assistAudioLevelPercent(audioBuffer, bitsPerSample, channels, frames)
            ?.let(onLevelPercent)
        return captureTimeNs
    }
}
