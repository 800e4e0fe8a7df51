/*
 * Exposes the local participant's isSpeaking property as a reference for flow collection.
 */
package com.peldanor.sponic.ui.screens

import io.livekit.android.room.participant.LocalParticipant

internal class SpeakingRef(private val participant: LocalParticipant) {
    val reference get() = participant::isSpeaking
}
