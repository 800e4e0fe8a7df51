/*
 * The remote-diagnostic work that PushCommandCollector launches on the app scope for the
 * voice_telemetry.capture and spotscreen.capture commands, once the gates in push/ have decided.
 * A rejected telemetry capture is reported to voice-telemetry-upload as skipped with its reason.
 * A rejected screenshot is reported to spotscreen-upload the same way. An accepted screenshot is
 * taken from the activity window, uploaded with device and build metadata and confirmed with a
 * short alert; an unusable capture is reported as skipped and a failed upload as failed. Every
 * call makes a new client, so nothing is shared between commands.
 */
package com.peldanor.sponic

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import com.peldanor.sponic.network.SpotscreenClient
import com.peldanor.sponic.network.VoiceTelemetryClient
import com.peldanor.sponic.push.SpotscreenCaptureGate
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.util.LastScreenCapture
import com.peldanor.sponic.util.captureWindowJpeg
import java.time.Instant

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
 * Takes and uploads one diagnostic screenshot. The providers are read when this runs, not when the
 * command arrived, so the gate is asked again with the current settings, token and user name; a
 * refusal at this point ends silently, since the collector already reported the first one.
 * [screenKey] is the analytics name of the screen shown when the command was handled.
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
    // A missing KeyguardManager counts as unlocked, as in the collector.
    fun deviceLocked(): Boolean =
        (activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isDeviceLocked == true
    fun resumed(): Boolean = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    val mayCapture = SpotscreenCaptureGate.mayCapture(
        isResumed = resumed(),
        hasWindowFocus = activity.hasWindowFocus(),
        isDeviceLocked = deviceLocked(),
        localEnabled = remoteDiagnosticsEnabledProvider() && debugModeProvider(),
        remoteDiagnosticsAuthorized = remoteDiagnosticsAuthorizedProvider(),
        isSignedIn = !authTokenProvider().isNullOrBlank() && userNameProvider().isNotBlank(),
        requestId = requestId,
    )
    if (!mayCapture) return

    val client = SpotscreenClient()
    // A capture that fails or that isUsableLastScreenJpeg rejects (blank or uniform) is reported
    // as skipped instead of uploaded.
    val jpeg = captureWindowJpeg(activity)?.takeIf { LastScreenCapture.isUsableLastScreenJpeg(it) }
    if (jpeg == null) {
        client.reportSkipped(authToken, requestId, resultId, deviceInstanceId, "capture_unavailable")
        return
    }
    val metadata = SpotscreenClient.Metadata(
        deviceInstanceId = deviceInstanceId,
        deviceLabel = Build.MODEL ?: "Android",
        currentScreen = screenKey,
        appVersion = "0.6.395",
        appBuild = "421",
        sourceCommit = "5c8405f8ddbc5b35282f9036a75d9027d5f3a81a",
        osVersion = "Android ${Build.VERSION.RELEASE ?: "?"}",
        capturedAt = Instant.now().toString(),
    )
    if (client.upload(authToken, requestId, resultId, jpeg, metadata)) {
        showAlert("Diagnostic screenshot sent")
    } else if (resumed() && activity.hasWindowFocus() && !deviceLocked()) {
        // The device may have locked during the upload; a failure is reported only while the app
        // is still visible and unlocked.
        client.reportFailed(authToken, requestId, resultId, deviceInstanceId, "upload_failed")
    }
}
