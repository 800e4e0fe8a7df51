/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.room.track

import io.livekit.android.audio.AudioBufferCallback
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.AudioTrackSink

/**
 * The local microphone's audio track. The stand-in captures nothing, so the callback and the
 * sinks it holds are never handed a buffer.
 */
class LocalAudioTrack(name: String) : Track(name) {
    private val sinks = CopyOnWriteArrayList<AudioTrackSink>()

    @Volatile
    private var audioBufferCallback: AudioBufferCallback? = null

    /** Sets the callback that sees each captured buffer; null removes it. */
    fun setAudioBufferCallback(callback: AudioBufferCallback?) {
        audioBufferCallback = callback
    }

    fun addSink(sink: AudioTrackSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: AudioTrackSink) {
        sinks.remove(sink)
    }
}
