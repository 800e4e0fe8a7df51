/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package livekit.org.webrtc

import java.nio.ByteBuffer

/** Receives the audio buffers of a track once a sink is added to it. */
fun interface AudioTrackSink {
    fun onData(
        audioBuffer: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        captureTimeNs: Long,
    )
}
