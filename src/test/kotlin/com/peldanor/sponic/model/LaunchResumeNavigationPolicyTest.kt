/*
 * Checks the resume policy at its boundary. With backgrounding at 0, a gap of exactly
 * BACKGROUND_PRESERVE_MS keeps navigation and one millisecond more resets to home. A null
 * background time never resets, and an intentional route suppresses the reset.
 */
package com.peldanor.sponic.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchResumeNavigationPolicyTest {
    private val limit = LaunchResumeNavigationPolicy.BACKGROUND_PRESERVE_MS

    @Test
    fun resumeResetsToHomeOnlyAfterMoreThanTwoHoursInTheBackground() {
        assertFalse(LaunchResumeNavigationPolicy.shouldResetToHomeAfterBackground(0L, nowMs = limit))
        assertTrue(LaunchResumeNavigationPolicy.shouldResetToHomeAfterBackground(0L, nowMs = limit + 1))
        // With no recorded background time there is no reset, however late nowMs is.
        assertFalse(LaunchResumeNavigationPolicy.shouldResetToHomeAfterBackground(null, nowMs = limit * 10))
    }

    @Test
    fun anIntentionalRouteCancelsTheReset() {
        assertTrue(LaunchResumeNavigationPolicy.shouldResetNavigationOnResume(0L, nowMs = limit + 1, hasIntentionalRoute = false))
        assertFalse(LaunchResumeNavigationPolicy.shouldResetNavigationOnResume(0L, nowMs = limit + 1, hasIntentionalRoute = true))
    }
}
