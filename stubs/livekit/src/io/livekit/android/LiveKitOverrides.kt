/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android

import io.livekit.android.audio.AudioHandler

/** Replacements for the client's default parts; null keeps the default. */
data class LiveKitOverrides(
    val audioOptions: AudioOptions? = null,
)

/** How the room's audio is played out and routed. */
data class AudioOptions(
    val audioOutputType: AudioType? = null,
    val audioHandler: AudioHandler? = null,
)

/** The kind of audio stream the room plays out on. */
sealed class AudioType {
    /** Plays out as media (music) audio rather than as a call. */
    class MediaAudioType : AudioType()
}
