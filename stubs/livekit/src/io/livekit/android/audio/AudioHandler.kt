/*
 * Stand-in for the LiveKit Android client (io.livekit:livekit-android), compiled into the app in
 * place of the library. The real client cannot run on the JVM: its WebRTC core is native Android
 * code, and it needs an audioswitch build that no registry here serves. Only the members the app
 * calls are written, from those calls. No audio is produced and no agent joins.
 */
package io.livekit.android.audio

/** Decides how the room's audio is routed on the device. */
interface AudioHandler

/** An audio handler that leaves the device's audio routing alone. */
class NoAudioHandler : AudioHandler
