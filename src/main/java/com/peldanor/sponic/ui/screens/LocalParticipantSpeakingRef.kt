/*
 * Returns a bound, writable reference to a local participant's isSpeaking property.
 */
package com.peldanor.sponic.ui.screens

import io.livekit.android.room.participant.LocalParticipant

import kotlin.reflect.KMutableProperty0

private fun localParticipantSpeakingRef(
    participant: LocalParticipant
): KMutableProperty0<Boolean> = participant::isSpeaking
