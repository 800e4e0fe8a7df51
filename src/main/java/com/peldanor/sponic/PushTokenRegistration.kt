/*
 * Registers the device's FCM token with the backend for the signed-in user and works out whether
 * remote diagnostics are authorized. Authorization is reset first, so any early return (no auth
 * token, no FCM token) leaves it false; after a successful registration the FCM token is saved to
 * device preferences.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.PushTokenClient
import com.peldanor.sponic.push.currentFcmToken

private suspend fun registerPushToken(
    deviceInstanceId: String,
    devicePrefs: SharedPreferences,
    remoteDiagnosticsAuthorized: MutableState<Boolean>,
    appAuthToken: MutableState<String?>,
    remoteDiagnosticsEnabled: MutableState<Boolean>,
    debugMode: MutableState<Boolean>,
    language: MutableState<Language>
) {
    remoteDiagnosticsAuthorized.value = false
    val token = appAuthToken.value?.takeIf { it.isNotBlank() } ?: return
    val fcmToken = currentFcmToken() ?: return
    // Diagnostics are requested only when both the remote diagnostics setting and debug mode are
    // on.
    val diagnosticsDesired = remoteDiagnosticsEnabled.value && debugMode.value
    // The device label falls back to "Android" when Build.MODEL is null.
    val registered = PushTokenClient().register(
        authToken = token,
        fcmToken = fcmToken,
        app = "spotka",
        deviceLabel = Build.MODEL ?: "Android",
        appVersion = "0.6.395",
        osVersion = "Android ${Build.VERSION.RELEASE}",
        locale = language.value.code,
        deviceInstanceId = deviceInstanceId,
        remoteDiagnosticsEnabled = diagnosticsDesired
    )
    if (registered) {
        // Stored only after a successful registration.
        devicePrefs.edit().putString("last_registered_fcm_token", fcmToken).apply()
    }
    // Diagnostics are authorized only when registration succeeded and they were requested.
    remoteDiagnosticsAuthorized.value = registered && diagnosticsDesired
}
