/*
 * Maps speaking to a fixed 35 percent and silence to 0, whatever the loudness.
 */
package com.peldanor.sponic.ui.screens

import java.util.concurrent.atomic.AtomicInteger

internal class MicSpeakingLevelMapper(private val micSpeakingLevelPercent: AtomicInteger) {
    suspend fun map(speaking: Boolean) {
        micSpeakingLevelPercent.set(if (speaking) 35 else 0)
    }
}
