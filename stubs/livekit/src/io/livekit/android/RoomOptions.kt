/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android

/** Options a room is created with. The stand-in keeps them but sends no media, so they change nothing. */
data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
)

/** Options for one [io.livekit.android.room.Room.connect] call. */
data class ConnectOptions(
    val autoSubscribe: Boolean = true,
)
