/*
 * Converts a raw audio level to a 0..100 percent and stores it in the shared counter; for example
 * 0.1 becomes 40, and 0.3 clamps to 100.
 */
package com.peldanor.sponic.ui.screens

import java.util.concurrent.atomic.AtomicInteger

internal fun updateParticipantLevelPercent(
    level: Float,
    micParticipantLevelPercent: AtomicInteger,
) {
    // Scale the raw audio level to a percentage, clamped to 0..100.
    val levelPercent = (level * 400f).toInt().coerceIn(0, 100)
    micParticipantLevelPercent.set(levelPercent)
}
