/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.room.participant

/** A participant on the far side of the room, e.g. the voice agent. */
class RemoteParticipant(kind: Kind) : Participant(kind)
