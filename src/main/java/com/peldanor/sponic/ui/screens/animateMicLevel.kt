/*
 * Drives an Animatable mic meter from shared percent counters that other coroutines write. When
 * disconnected, it zeroes every counter and snaps the meter to 0. When connected, it loops until
 * its coroutine is cancelled, combining the three counters and animating toward the result.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.ui.screens.VoiceHostScreenHelpers.Companion.currentMicLevelPercent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import io.livekit.android.room.participant.LocalParticipant

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.delay

internal suspend fun animateMicLevel(
    localParticipant: LocalParticipant?,
    micLevel: Animatable<Float, AnimationVector1D>,
    micBufferLevelPercent: AtomicInteger,
    micParticipantLevelPercent: AtomicInteger,
    micSpeakingLevelPercent: AtomicInteger,
    status: MutableState<Status>,
) {
    if (localParticipant == null || status.value != Status.Connected) {
        micBufferLevelPercent.set(0)
        micParticipantLevelPercent.set(0)
        micSpeakingLevelPercent.set(0)
        micLevel.snapTo(0f)
        return
    }
    while (true) {
        val levelPercent = currentMicLevelPercent(
            micBufferLevelPercent,
            micParticipantLevelPercent,
            micSpeakingLevelPercent,
        )
        // Converts the percent to a fraction, so 40 becomes 0.4, and clamps anything outside 0..1.
        val target = (levelPercent / 100f).coerceIn(0f, 1f)
        micLevel.animateTo(target, tween(durationMillis = 120))
        // animateTo has already finished by this point, so each cycle takes about 120 ms of motion
        // plus an 80 ms pause.
        delay(80)
    }
}
