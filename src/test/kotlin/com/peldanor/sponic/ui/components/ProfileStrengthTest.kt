/*
 * Checks ProfileStrength's helpers. Percentages are rounded and clamped to 0–100, and NaN gives
 * null. The progress bar shows only strictly between 0 and 100. Cues follow the bands below 40, 40
 * to 69, and 70 upward, with an empty cue at 100. The side panel holds the percent at 99 while a
 * non-blank prompt remains.
 */
package com.peldanor.sponic.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileStrengthTest {
    @Test
    fun progressPaintsOnlyBetweenEmptyAndCompleteAndCuesFollowTheBands() {
        // 42.6 rounds to 43, and 150 clamps to 100.
        assertEquals(43, ProfileStrength.normalize(42.6))
        assertEquals(100, ProfileStrength.normalize(150))
        assertNull(ProfileStrength.normalize(Double.NaN))
        // A known 0 wins over the fallback of 80; only null falls back to it.
        assertEquals(0, ProfileStrength.homeDisplayedPercent(0, 80))
        assertEquals(80, ProfileStrength.homeDisplayedPercent(null, 80))

        // 0 and 100 both hide the bar; any value between them, such as 55, shows it.
        assertFalse(ProfileStrength.shouldShowProgress(0))
        assertTrue(ProfileStrength.shouldShowProgress(55))
        assertFalse(ProfileStrength.shouldShowProgress(100))

        // 39 is still low, 40 starts mid and 70 starts high. 100 gets an empty cue.
        assertEquals("low", ProfileStrength.pickCue(39, "low", "mid", "high"))
        assertEquals("mid", ProfileStrength.pickCue(40, "low", "mid", "high"))
        assertEquals("high", ProfileStrength.pickCue(70, "low", "mid", "high"))
        assertEquals("", ProfileStrength.pickCue(100, "low", "mid", "high"))
    }

    @Test
    fun sidePanelCapsAt99WhilePromptsRemain() {
        val prompt = ProfileStrength.NextUpItem("a1", "profile", "Where do you live?")
        val blank = ProfileStrength.NextUpItem("a2", "profile", " ")
        // The blank prompt is dropped, and the one real prompt that remains caps 100 at 99 and
        // forms nextUp. With no prompts, 120 clamps to 100.
        assertEquals(99, ProfileStrength.panelParts(100, listOf(blank, prompt))?.percent)
        assertEquals(listOf(prompt), ProfileStrength.panelParts(100, listOf(blank, prompt))?.nextUp)
        assertEquals(100, ProfileStrength.panelParts(120, emptyList())?.percent)
        // surfaceCount turns the two-number list under the key into a pair. [6, 5] gives null
        // because the first number is above the second.
        assertEquals(3 to 5, ProfileStrength.surfaceCount(mapOf("s" to listOf(3, 5)), "s"))
        assertNull(ProfileStrength.surfaceCount(mapOf("s" to listOf(6, 5)), "s"))
    }
}
