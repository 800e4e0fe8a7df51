/*
 * Checks when the reveal of non-personalized matches shows. It needs the personalized-only feed
 * with no favorites or date filter and no general load running. A pending ranking suppresses it
 * only when matches are already listed.
 */
package com.peldanor.sponic.ui.components

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchesEmptyStatePolicyTest {
    @Test
    fun revealShowsOnlyOnTheSettledUnfilteredPersonalizedFeed() {
        // Zero active matches on the personalized-only feed is the base case that shows the
        // reveal. Each following line switches on one condition that hides it.
        assertTrue(shouldShowNonPersonalizedMatchesReveal(activeMatchCount = 0, personalizedOnly = true))
        assertFalse(shouldShowNonPersonalizedMatchesReveal(activeMatchCount = 0, personalizedOnly = false))
        assertFalse(shouldShowNonPersonalizedMatchesReveal(0, personalizedOnly = true, favoritesOnly = true))
        assertFalse(shouldShowNonPersonalizedMatchesReveal(0, personalizedOnly = true, dateFilterActive = true))
        assertFalse(shouldShowNonPersonalizedMatchesReveal(0, personalizedOnly = true, generalLoading = true))
        // Pending ranking blocks the reveal only while matches are already listed.
        assertFalse(shouldShowNonPersonalizedMatchesReveal(3, personalizedOnly = true, rankingPending = true))
        assertTrue(shouldShowNonPersonalizedMatchesReveal(0, personalizedOnly = true, rankingPending = true))
    }
}
