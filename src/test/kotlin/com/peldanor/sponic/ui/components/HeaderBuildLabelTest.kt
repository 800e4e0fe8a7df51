/*
 * Checks three things: the short build label, made of a prefix that depends on the device form and
 * the revision number of a version string; the full label that joins the version with that short
 * label; and the header's choice between the wordmark and the compact lockup at a given width.
 */
package com.peldanor.sponic.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HeaderBuildLabelTest {
    @Test
    fun buildLabelsTakeTheRevisionAndTheHeaderFallsBackToTheCompactLockup() {
        // The revision is the number after the last dot, with trailing text such as "rc" or "
        // (debug)" dropped. An empty version yields revision 0.
        assertEquals("ap.395", visibleBuildLabel("0.6.395 (debug)"))
        assertEquals("at.12", visibleBuildLabel("0.6.12rc", androidBuildLabelPrefix(isTablet = true)))
        assertEquals("ap.0", visibleBuildLabel(""))
        assertEquals("0.6.395 (ap.395)", fullVersionLabel("0.6.395"))

        // 411dp wide, no navigation icon: 241dp are left, enough for the wordmark and a 141dp title.
        assertTrue(spotkaHeaderPrefersWordmark(maxWidthDp = 411f, titleWidthDp = 141f))
        // One dp more than fits switches the header to the compact lockup. A navigation icon uses
        // up width too. A zero maxWidth still prefers the wordmark.
        assertFalse(spotkaHeaderPrefersWordmark(maxWidthDp = 411f, titleWidthDp = 142f))
        assertFalse(spotkaHeaderPrefersWordmark(maxWidthDp = 411f, titleWidthDp = 141f, hasNavigationIcon = true))
        assertTrue(spotkaHeaderPrefersWordmark(maxWidthDp = 0f, titleWidthDp = 500f))
    }
}
