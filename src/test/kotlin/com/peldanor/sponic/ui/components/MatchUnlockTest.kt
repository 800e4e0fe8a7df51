/*
 * Checks the match-unlock card and the empty-state copy shown in its place. Chips come from the
 * server's chip options with blank slugs and zero counts removed. The card shows only while chips
 * exist, no search is active and the visible match count is below a target. That target is 10
 * unless given, as the 9 and 10 cases show.
 */
package com.peldanor.sponic.ui.components

import com.peldanor.sponic.network.MatchUnlock
import com.peldanor.sponic.network.MatchUnlockChipOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchUnlockTest {
    @Test
    fun unlockCardShowsBelowTheFeedTargetAndOtherwiseTheEmptyCopyDoes() {
        val chips = matchUnlockChips(
            MatchUnlock(
                chip_options = listOf(
                    MatchUnlockChipOption(slug = "running", count = 3),
                    MatchUnlockChipOption(slug = " ", count = 2),
                    MatchUnlockChipOption(slug = "sauna", count = 0),
                ),
            ),
        )
        // Only "running" survives: " " is blank and "sauna" has a count of 0.
        assertEquals(listOf("running"), chips.map { it.slug })

        // With the default target, 9 visible matches still show the card and 10 hide it. A target
        // of 15 keeps the card at 14.
        assertTrue(shouldShowMatchUnlockCard(chips, visibleCount = 9))
        assertFalse(shouldShowMatchUnlockCard(chips, visibleCount = 10))
        assertTrue(shouldShowMatchUnlockCard(chips, visibleCount = 14, visibleMatchTarget = 15))
        assertFalse(shouldShowMatchUnlockCard(chips, visibleCount = 0, searchActive = true))
        assertFalse(shouldShowMatchUnlockCard(emptyList(), visibleCount = 0))
        // Exactly one of the two is chosen.
        assertTrue(shouldShowMatchesEmptyCopy(chips, visibleCount = 0, dismissed = true))
        // When the card has not been dismissed and chips exist, the card takes the place of the
        // empty copy even with nothing visible.
        assertFalse(shouldShowMatchesEmptyCopy(chips, visibleCount = 0))
    }
}
