package com.peldanor.sponic.ui.screens

import io.livekit.android.room.participant.LocalParticipant
import kotlin.reflect.KMutableProperty0

// Reads and writes the audio level of the given local participant.
internal fun voiceHostAudioLevelReference(participant: LocalParticipant): KMutableProperty0<Float> =
    participant::audioLevel
