/*
 * Passes each captured mic buffer to assistAudioLevelPercent and forwards any non-null level to
 * the callback, leaving the buffer's capture timestamp unchanged.
 */
package com.peldanor.sponic.ui.screens

import io.livekit.android.audio.AudioBufferCallback
import java.nio.ByteBuffer

/** Reports the local mic level as a percentage for each captured buffer. */
internal class AssistMicBufferCallback(
    private val onLevelPercent: (Int) -> Unit,
) : AudioBufferCallback {
    override fun onBuffer(
        audioBuffer: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        captureTimeNs: Long,
    ): Long {
        // sampleRate is not passed on; the level depends only on sample width, channel count and
        // frame count.
        val pct = assistAudioLevelPercent(audioBuffer, bitsPerSample, channels, frames)
        if (pct != null) onLevelPercent(pct)
        // Returning the incoming captureTimeNs keeps the capture timestamp unchanged.
        return captureTimeNs
    }
}
