/*
 * The remote-diagnostic work that PushCommandCollector launches on the app scope for the
 * voice_telemetry.capture and spotscreen.capture commands, once the gates in push/ have decided.
 * A rejected telemetry capture is reported to voice-telemetry-upload as skipped with its reason.
 * A rejected screenshot is reported to spotscreen-upload the same way. An accepted screenshot is
 * handed to uploadDiagnosticScreenshot (DiagnosticScreenshotUploader.kt). Every call makes a new
 * client, so nothing is shared between commands.
 */
package com.peldanor.sponic

import androidx.compose.runtime.mutableStateOf
import com.peldanor.sponic.network.SpotscreenClient
import com.peldanor.sponic.network.VoiceTelemetryClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

/**
 * Tells the server that this device will not send telemetry for the request. [reason] is the
 * first failing condition the collector found, such as not_staff or local_opt_out. The result of
 * the report is not used.
 */
internal suspend fun reportVoiceTelemetryRejected(
    authToken: String,
    requestId: String,
    resultId: String,
    deviceInstanceId: String,
    reason: String,
) {
    VoiceTelemetryClient().reportSkipped(
        authToken = authToken,
        requestId = requestId,
        resultId = resultId,
        deviceInstanceId = deviceInstanceId,
        reason = reason,
    )
}

/**
 * Tells the server that the capture gate refused the screenshot, for example local_opt_out or
 * not_authorized. The collector calls this only while the app is visible and unlocked.
 */
internal suspend fun reportSpotscreenCaptureRejected(
    authToken: String,
    requestId: String,
    resultId: String,
    deviceInstanceId: String,
    reason: String,
) {
    SpotscreenClient().reportSkipped(
        authToken = authToken,
        requestId = requestId,
        resultId = resultId,
        deviceInstanceId = deviceInstanceId,
        reason = reason,
    )
}

/**
 * Takes and uploads one diagnostic screenshot through [uploadDiagnosticScreenshot]. The providers
 * are read when this runs, not when the command arrived, so the gate is asked again with the
 * current settings, token and user name; a refusal at this point ends silently, since the
 * collector already reported the first one. [screenKey] is the analytics name of the screen shown
 * when the command was handled.
 */
internal suspend fun captureSpotscreen(
    activity: MainActivity,
    requestId: String,
    authToken: String,
    resultId: String,
    deviceInstanceId: String,
    screenKey: String,
    showAlert: DisappearingAlertController,
    remoteDiagnosticsEnabledProvider: () -> Boolean,
    debugModeProvider: () -> Boolean,
    remoteDiagnosticsAuthorizedProvider: () -> Boolean,
    authTokenProvider: () -> String?,
    userNameProvider: () -> String,
) {
    // The uploader reads each holder once, at its gate, so holders filled from the providers now
    // carry the values current when the capture runs.
    activity.uploadDiagnosticScreenshot(
        requestId = requestId,
        auth = authToken,
        resultId = resultId,
        deviceInstanceId = deviceInstanceId,
        screenName = screenKey,
        showAlert = showAlert,
        remoteDiagnosticsEnabled = mutableStateOf(remoteDiagnosticsEnabledProvider()),
        debugMode = mutableStateOf(debugModeProvider()),
        remoteDiagnosticsAuthorized = mutableStateOf(remoteDiagnosticsAuthorizedProvider()),
        appAuthToken = mutableStateOf(authTokenProvider()),
        userName = mutableStateOf(userNameProvider()),
    )
}
