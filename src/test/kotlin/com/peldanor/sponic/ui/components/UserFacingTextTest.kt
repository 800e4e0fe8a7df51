/*
 * Checks that account names are trimmed, and that a blank name, or one containing the word
 * "verifier" in any case, gives way to the fallback.
 */
package com.peldanor.sponic.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class UserFacingTextTest {
    @Test
    fun internalOrBlankAccountNamesFallBack() {
        assertEquals("Ann", userFacingAccountName("  Ann ", "Member"))
        assertEquals("Member", userFacingAccountName("   ", "Member"))
        assertEquals("Member", userFacingAccountName("Verifier Bob", "Member"))
        assertEquals("Member", userFacingAccountName("CODEX verifier", "Member"))
        assertEquals("Codexia", userFacingAccountName("Codexia", "Member"))
    }
}
