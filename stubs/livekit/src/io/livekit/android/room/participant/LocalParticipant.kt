/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

/** This device's participant in a room. */
class LocalParticipant internal constructor() : Participant(Kind.STANDARD) {
    /**
     * Publishes the microphone track on first enable, then mutes or unmutes it.
     * Returns true once the microphone is in the asked-for state.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        val publication = getTrackPublication(Track.Source.MICROPHONE)
        if (publication == null) {
            if (!enabled) return true
            trackPublications[Track.Source.MICROPHONE] =
                TrackPublication(LocalAudioTrack("microphone"), Track.Source.MICROPHONE)
            return true
        }
        publication.muted = !enabled
        return true
    }

    /** Drops every published track, as leaving a room does. */
    internal fun unpublishAll() {
        trackPublications.clear()
    }
}
