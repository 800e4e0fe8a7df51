/*
 * Sends the current screen to Analytics, switching test mode on only for the ConSimVoice screen.
 */
package com.peldanor.sponic

import com.peldanor.sponic.analytics.Analytics

import kotlinx.coroutines.CoroutineScope

/** Reports the current screen to analytics; test mode is on while on the ConSimVoice screen. */
internal class ScreenAnalyticsAction(private val currentScreen: Screen) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Every screen other than ConSimVoice turns test mode back off.
        Analytics.setTestMode(currentScreen is Screen.ConSimVoice)
        Analytics.screen(currentScreen.analyticsName())
    }
}
