/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.room.track

/** A media track of a participant. */
abstract class Track(val name: String) {
    /** Where a track's media comes from. */
    enum class Source {
        MICROPHONE,
    }
}

/** A track as a participant publishes it; [muted] is true while its media is held back. */
class TrackPublication(
    val track: Track?,
    val source: Track.Source,
    var muted: Boolean = false,
)
