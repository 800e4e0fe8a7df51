/*
 * Exposes the local participant's audioLevel property as a reference for flow collection.
 */
package com.peldanor.sponic.ui.screens

import io.livekit.android.room.participant.LocalParticipant

internal class LocalAudioLevelRef(private val participant: LocalParticipant) {
    val reference get() = participant::audioLevel
}
