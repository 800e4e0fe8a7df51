/*
 * Checks the interest picker's pure helpers. Toggling a slug is capped by a maximum that counts
 * locked slugs along with the picks. A chip stays enabled if it is already picked or there is room
 * for it. Raw options are trimmed, de-duplicated and grouped into families in a fixed order, and
 * search ignores case and diacritics.
 */
package com.peldanor.sponic.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InterestPickerModelTest {
    @Test
    fun picksStopAtTheLimitAndLockedSlugsNeverToggle() {
        // Toggling adds an absent slug while there is room under max and removes a slug that is
        // already picked.
        assertEquals(setOf("a", "b"), toggleInterestPick(setOf("a"), "b", max = 3))
        assertEquals(setOf("a"), toggleInterestPick(setOf("a", "b"), "b", max = 3))
        // Two picked plus one locked reach max 3, so a new slug is ignored but a pick can go.
        assertEquals(setOf("a", "b"), toggleInterestPick(setOf("a", "b"), "c", max = 3, locked = setOf("x")))
        assertEquals(setOf("b"), toggleInterestPick(setOf("a", "b"), "a", max = 3, locked = setOf("x")))
        // A locked slug is not one of the picks, so toggling it leaves the picks as they were.
        assertEquals(setOf("a"), toggleInterestPick(setOf("a"), "x", locked = setOf("x")))
        // At the cap an unpicked chip is disabled, while a picked chip stays enabled so it can
        // still be removed.
        assertFalse(interestChipEnabled(setOf("a", "b"), "c", max = 2))
        assertTrue(interestChipEnabled(setOf("a", "b"), "a", max = 2))
    }

    @Test
    fun optionsAreCleanedGroupedByFamilyAndSearchedWithoutAccents() {
        val options = listOf(
            interestPickerOption(" running ", null),
            interestPickerOption("live_music", "Koncerty na żywo"),
            interestPickerOption("running", "Duplicate"),
            interestPickerOption("  ", "Blank"),
        )
        // The first slug is trimmed to "running". The later duplicate "running" and the blank slug
        // are dropped, and first-seen order is kept. The null label falls back to the slug.
        assertEquals(listOf("running", "live_music"), cleanInterestOptions(options).map { it.slug })
        assertEquals("running", options[0].label)
        // Families follow the fixed order: music before sport.
        assertEquals(listOf("music", "sport"), interestFamilySections(options).map { it.family })
        // "ZYWO" finds "żywo" in the label, so accents and case are ignored. "live mus" matches
        // the slug live_music, so the underscore counts as a space. A blank query returns nothing.
        assertEquals(listOf("live_music"), interestPickerSearch(options, "ZYWO").map { it.slug })
        assertEquals(listOf("live_music"), interestPickerSearch(options, "live mus").map { it.slug })
        assertTrue(interestPickerSearch(options, "  ").isEmpty())
    }
}
