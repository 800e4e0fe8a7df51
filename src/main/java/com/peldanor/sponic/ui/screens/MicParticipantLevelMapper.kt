/*
 * Scales an audio level by 400 and clamps it to 0–100: 0.1 gives 40, and 0.3 is capped at 100.
 */
package com.peldanor.sponic.ui.screens

import java.util.concurrent.atomic.AtomicInteger

internal class MicParticipantLevelMapper(private val micParticipantLevelPercent: AtomicInteger) {
    suspend fun map(level: Float) {
        micParticipantLevelPercent.set((level * 400f).toInt().coerceIn(0, 100))
    }
}
