/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.FlowDelegate
import io.livekit.android.util.FlowObservableOwner
import io.livekit.android.util.flowDelegate
import java.util.concurrent.ConcurrentHashMap

/**
 * A member of a room. [attributes], [metadata], [audioLevel] and [isSpeaking] can be observed with
 * `io.livekit.android.util.flow`, e.g. `participant::audioLevel.flow`.
 */
abstract class Participant(val kind: Kind) : FlowObservableOwner {
    /** What a participant is: an ordinary client or a voice agent. */
    enum class Kind {
        STANDARD,
        AGENT,
    }

    final override val flowDelegates: MutableMap<String, FlowDelegate<*>> = ConcurrentHashMap()

    var attributes: Map<String, String> by flowDelegate(emptyMap())
        internal set

    var metadata: String? by flowDelegate(null)
        internal set

    /** Loudness of the participant's audio, 0..1. */
    var audioLevel: Float by flowDelegate(0f)

    var isSpeaking: Boolean by flowDelegate(false)

    internal val trackPublications = ConcurrentHashMap<Track.Source, TrackPublication>()

    /** The participant's published track from [source], or null when none is published. */
    fun getTrackPublication(source: Track.Source): TrackPublication? = trackPublications[source]
}
