/*
 * Checks acquisitionVisibleOptions, which chooses the chips to show from an ordered option list.
 * Collapsed with a limit, it keeps the first limit options, appends any later option that is
 * picked or rejected, and raises showMore. Expanded, it shows every option and raises showFewer.
 * With no limit, or a limit at least the list size, it shows all options and raises neither
 * toggle.
 */
package com.peldanor.sponic.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class AcquisitionChipVisibilityTest {
    private val options = listOf("a", "b", "c", "d", "e")

    @Test
    fun collapsedListKeepsTheHeadPlusLaterPicksAndOffersMore() {
        // Limit 2 with "d" picked gives the head a, b plus d, in list order. Because "e" stays
        // hidden, showMore is true.
        val collapsed = acquisitionVisibleOptions(options, 2, expanded = false, picked = setOf("d"), valueOf = { it })
        assertEquals(AcquisitionChipVisibility(listOf("a", "b", "d"), showMore = true, showFewer = false), collapsed)

        // A rejected option counts like a picked one: "e" lies past the limit of 2 but is still
        // shown after the head.
        val rejectedLater = acquisitionVisibleOptions(options, 2, false, picked = emptySet(), rejected = setOf("e"), valueOf = { it })
        assertEquals(listOf("a", "b", "e"), rejectedLater.visible)

        val expanded = acquisitionVisibleOptions(options, 2, expanded = true, picked = emptySet(), valueOf = { it })
        assertEquals(AcquisitionChipVisibility(options, showMore = false, showFewer = true), expanded)

        // No limit, or one covering every option, shows all with no toggle.
        val noLimit = acquisitionVisibleOptions(options, null, expanded = false, picked = emptySet(), valueOf = { it })
        assertEquals(AcquisitionChipVisibility(options, showMore = false, showFewer = false), noLimit)
        assertEquals(noLimit, acquisitionVisibleOptions(options, 5, false, emptySet(), valueOf = { it }))
    }
}
