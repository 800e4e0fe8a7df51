/*
 * Passes the auth token to PerfTelemetry, then marks cold start interactive under the current
 * screen's analytics name only when that token is non-blank.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.analytics.PerfTelemetry

internal fun markColdStartIfSignedIn(
    currentScreen: Screen,
    appAuthToken: MutableState<String>
) {
    PerfTelemetry.setAuthToken(appAuthToken.value)
    if (!appAuthToken.value.isNullOrBlank()) {
        PerfTelemetry.markColdStartInteractiveIfPending(currentScreen.analyticsName())
    }
}
