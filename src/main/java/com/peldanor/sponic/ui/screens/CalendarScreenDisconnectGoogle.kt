/*
 * Unlinks Google Calendar through callWithRefresh and client.disconnectGoogle, guarded by the same
 * busy flag as the connect action. On success it clears googleConnected and shows a short toast.
 * An error result is turned into text by calendarErrorText.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaCalendarClient

internal suspend fun disconnectGoogleCalendar(
    context: Context,
    copyStrings: Map<String, String>,
    googleActionBusy: MutableState<Boolean>,
    client: SpotkaCalendarClient,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
    googleConnected: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Ignore taps while another Google action is still running.
    if (googleActionBusy.value) return
    googleActionBusy.value = true
    try {
        when (val result = callWithRefresh(authToken, refreshAuthToken) { token -> client.disconnectGoogle(token) }) {
            is SpotkaCalendarClient.Result.Ok -> {
                // Local state flips to disconnected only on an Ok result, so a failed call leaves
                // the account shown as linked.
                googleConnected.value = false
                Toast.makeText(
                    context,
                    copyText(copyStrings, "mobile.calendar.sync.google_disconnected", fallback = "Google Calendar disconnected."),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            is SpotkaCalendarClient.Result.Error -> {
                error.value = calendarErrorText(result.errorCode, copyStrings, result.message)
            }
        }
    } finally {
        googleActionBusy.value = false
    }
}
