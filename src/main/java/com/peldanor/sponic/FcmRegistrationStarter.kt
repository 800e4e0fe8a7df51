/*
 * Keeps this device's push token registered with the backend while the activity is at least
 * started. Each minute it compares the current token with the last one stored in the device
 * preferences and registers only on a change. A success stores the new token and records whether
 * remote diagnostics were requested, which the screenshot uploader later reads as its
 * authorization.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import android.os.Build

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.PushTokenClient
import com.peldanor.sponic.push.currentFcmToken

import kotlinx.coroutines.delay

internal suspend fun MainActivity.startFcmRegistration(
    devicePrefs: SharedPreferences,
    appAuthToken: MutableState<String>,
    deviceInstanceId: String,
    remoteDiagnosticsEnabled: MutableState<Boolean>,
    debugMode: MutableState<Boolean>,
    language: MutableState<Language>,
    remoteDiagnosticsAuthorized: MutableState<Boolean>,
) {
    // Returns at once when no non-blank auth token exists. The value read here is reused for every
    // later pass, so a token set afterwards is not picked up.
    val auth = appAuthToken.value?.takeIf { it.isNotBlank() } ?: return
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // Registers the FCM token whenever it differs from the last registered one, checking once a minute.
        while (true) {
            val token = currentFcmToken()
            val last = devicePrefs.getString("last_registered_fcm_token", null)
            if (token != null && token != last) {
                // Diagnostics count as requested only when both the remote-diagnostics switch and
                // the debug switch are on.
                val remoteDiagnosticsRequested = remoteDiagnosticsEnabled.value && debugMode.value
                val ok = PushTokenClient().register(
                    authToken = auth,
                    fcmToken = token,
                    app = "spotka",
                    deviceLabel = Build.MODEL ?: "Android",
                    osVersion = "Android ${Build.VERSION.RELEASE}",
                    appVersion = "0.6.395",
                    deviceInstanceId = deviceInstanceId,
                    locale = language.value.code,
                    remoteDiagnosticsEnabled = remoteDiagnosticsRequested,
                )
                // On failure the stored token is left unchanged, so the next pass retries the same
                // token.
                if (ok) {
                    devicePrefs.edit().putString("last_registered_fcm_token", token).apply()
                    remoteDiagnosticsAuthorized.value = remoteDiagnosticsRequested
                }
            }
            delay(60_000)
        }
    }
}
