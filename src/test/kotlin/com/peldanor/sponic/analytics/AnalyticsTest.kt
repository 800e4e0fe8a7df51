/*
 * Checks the consent gate around Analytics through its in-memory recordedEvents list. Nothing
 * captured or screened before consent is kept, events flow once consent is given, and declining
 * clears what was recorded and blocks later captures. A launch driver such as maestro suppresses
 * the consent prompt and is attached to captured events as the driver property.
 */
package com.peldanor.sponic.analytics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Matches by event name, so assertions ignore any other recorded events.
     */
    private fun recorded(name: String) = Analytics.recordedEvents().filter { it.name == name }

    @Test
    fun recordsNothingBeforeConsentAndStopsAfterDecline() {
        Analytics.init(context)
        assertTrue(Analytics.shouldShowConsentPrompt(context, null))
        Analytics.capture("before_consent_event", mapOf("k" to "v"))
        Analytics.screen("before_consent_screen")
        assertTrue(recorded("before_consent_event").isEmpty())
        // The screen call is checked by its screen property, since this test does not fix its
        // event name.
        assertTrue(Analytics.recordedEvents().none { it.properties["screen"] == "before_consent_screen" })

        Analytics.setConsent(context, true)
        Analytics.capture("after_consent_event", mapOf("k" to "v"))
        assertEquals("v", recorded("after_consent_event").single().properties["k"])
        assertFalse(Analytics.shouldShowConsentPrompt(context, null))

        Analytics.setConsent(context, false)
        // Declining is expected to empty the recorded list, not just stop new entries.
        assertTrue(Analytics.recordedEvents().isEmpty())
        Analytics.capture("after_decline_event")
        assertTrue(recorded("after_decline_event").isEmpty())
    }

    @Test
    fun scriptedRunsSkipThePromptAndTagTheirEvents() {
        Analytics.init(context)
        assertFalse(Analytics.shouldShowConsentPrompt(context, "maestro"))
        Analytics.setConsent(context, true)
        Analytics.noteLaunchDriver("maestro")
        Analytics.capture("scripted_event")
        assertEquals("maestro", recorded("scripted_event").single().properties["driver"])
        // Analytics keeps the driver between calls, so it is reset here to keep the tag from
        // reaching later captures in the same process.
        Analytics.noteLaunchDriver(null)
    }
}
