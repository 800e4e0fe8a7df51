/*
 * Turns each buffer from a WebRTC audio track sink into a level percent through audioLevelPercent,
 * and calls onLevelPercent only when a level comes back.
 */
package com.peldanor.sponic.ui.screens

import livekit.org.webrtc.AudioTrackSink

internal class MicLevelAudioTrackSink(
    private val onLevelPercent: (Int) -> Unit,
) : AudioTrackSink {
    override fun onData(
        audioBuffer: java.nio.ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        captureTimeNs: Long,
    ) {
        assistAudioLevelPercent(audioBuffer, bitsPerSample, channels, frames)
            ?.let(onLevelPercent)
    }
}
