/*
 * Marks cold start interactive for four main screens, and only when both the user name and the
 * auth token are non-blank.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.analytics.PerfTelemetry

internal fun markColdStartForScreen(
    currentScreen: Screen,
    userName: MutableState<String>,
    appAuthToken: MutableState<String>
) {
    if (userName.value.isBlank()) return
    // Any other screen maps to null and ends the call without a mark; Screen.Conversations, for
    // example, records "messages".
    val marker = when (currentScreen) {
        is Screen.Home -> "home"
        is Screen.Invitations -> "invitations"
        is Screen.Calendar -> "calendar"
        is Screen.Conversations -> "messages"
        else -> null
    } ?: return
    if (appAuthToken.value.isNullOrBlank()) return
    PerfTelemetry.markColdStartInteractive(marker)
}
