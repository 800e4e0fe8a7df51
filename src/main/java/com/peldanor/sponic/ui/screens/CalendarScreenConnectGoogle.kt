/*
 * Starts Google Calendar linking: asks for an authorization URL through callWithRefresh, opens it
 * in a browser and flags the screen to wait for the user's return. Failures become localized text
 * in error. The shared busy flag keeps this from overlapping other Google actions.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaCalendarClient

internal suspend fun connectGoogleCalendar(
    copyStrings: Map<String, String>,
    googleActionBusy: MutableState<Boolean>,
    client: SpotkaCalendarClient,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
    error: MutableState<String?>,
    context: Context,
    awaitingGoogleConnect: MutableState<Boolean>,
) {
    // Ignore taps while another Google action is still running.
    if (googleActionBusy.value) return
    googleActionBusy.value = true
    try {
        when (val result = callWithRefresh(authToken, refreshAuthToken, connectGoogleResult(client))) {
            is SpotkaCalendarClient.Result.Ok -> {
                val authUrl = result.data.auth_url
                // A null or blank auth_url is handled like a server with no Google setup, so no
                // browser is launched.
                if (authUrl.isNullOrBlank()) {
                    error.value = copyText(copyStrings, "mobile.calendar.sync.google_not_configured", fallback = "Google Calendar setup is not connected yet.")
                } else {
                    // Open the OAuth page in a browser and wait for the user to come back.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)))
                        // This is set only after startActivity returns without throwing, so a
                        // missing browser leaves awaitingGoogleConnect unchanged.
                        awaitingGoogleConnect.value = true
                    }.onFailure {
                        error.value = copyText(copyStrings, "mobile.calendar.sync.browser_unavailable", fallback = "No browser is available for Google Calendar setup.")
                    }
                }
            }
            is SpotkaCalendarClient.Result.Error -> {
                error.value = calendarErrorText(result.errorCode, copyStrings, result.message)
            }
        }
    } finally {
        // The flag is cleared in finally, so an exception or a cancellation during the call cannot
        // leave later taps ignored.
        googleActionBusy.value = false
    }
}
