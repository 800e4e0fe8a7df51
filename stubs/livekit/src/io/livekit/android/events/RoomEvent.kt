/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.SharedFlow

/** A source of events; collect [events] to see those that happen from then on. */
interface EventListenable<out T> {
    val events: SharedFlow<T>
}

/** What happens in a room, in the order it happens. */
sealed class RoomEvent(val room: Room) {
    /** The room has connected. */
    class Connected(room: Room) : RoomEvent(room)

    /** The room has disconnected, by [Room.disconnect] or by the server. */
    class Disconnected(room: Room) : RoomEvent(room)

    /** A remote participant has joined. */
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)

    /** A remote participant has left. */
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)

    /** A participant's attributes have changed. */
    class ParticipantAttributesChanged(room: Room, val participant: Participant) : RoomEvent(room)

    /** A data packet has arrived, on [topic], from [participant] (null when the server sent it). */
    class DataReceived(
        room: Room,
        val data: ByteArray,
        val participant: RemoteParticipant?,
        val topic: String?,
    ) : RoomEvent(room)
}
