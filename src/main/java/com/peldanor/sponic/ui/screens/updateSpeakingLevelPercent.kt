/*
 * Maps the speaking flag to a fixed level: 35 percent while speaking, otherwise 0.
 */
package com.peldanor.sponic.ui.screens

import java.util.concurrent.atomic.AtomicInteger

internal fun updateSpeakingLevelPercent(
    speaking: Boolean,
    micSpeakingLevelPercent: AtomicInteger,
) {
    micSpeakingLevelPercent.set(if (speaking) 35 else 0)
}
