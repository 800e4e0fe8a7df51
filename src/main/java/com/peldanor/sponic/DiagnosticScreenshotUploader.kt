/*
 * Handles one diagnostic screenshot request. It captures the window only when the capture gate
 * allows it, uploads the JPEG with device and build metadata, and tells the server the outcome. A
 * refused gate ends silently. An unusable capture is reported as skipped, and a failed upload is
 * reported as failed only if the app still qualifies. A success shows a short alert instead. The
 * authorization flag given to the gate is the one that startFcmRegistration sets after a
 * successful token registration.
 */
package com.peldanor.sponic

import android.app.KeyguardManager
import android.content.Context
import android.os.Build

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

import com.peldanor.sponic.network.SpotscreenClient
import com.peldanor.sponic.push.SpotscreenCaptureGate
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.util.LastScreenCapture
import com.peldanor.sponic.util.captureWindowJpeg

import java.time.Instant

internal suspend fun MainActivity.uploadDiagnosticScreenshot(
    requestId: String,
    auth: String,
    resultId: String,
    deviceInstanceId: String,
    screenName: String,
    showAlert: DisappearingAlertController,
    remoteDiagnosticsEnabled: MutableState<Boolean>,
    debugMode: MutableState<Boolean>,
    remoteDiagnosticsAuthorized: MutableState<Boolean>,
    appAuthToken: MutableState<String?>,
    userName: MutableState<String>,
) {
    // The gate treats diagnostics as enabled only when both the remote-diagnostics and debug
    // switches are on. It treats a session as active only with a non-blank auth token and a
    // non-blank user name.
    val canCapture =
        SpotscreenCaptureGate.mayCapture(
            isResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            hasWindowFocus = hasWindowFocus(),
            isDeviceLocked = (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isDeviceLocked == true,
            localEnabled = remoteDiagnosticsEnabled.value && debugMode.value,
            remoteDiagnosticsAuthorized = remoteDiagnosticsAuthorized.value,
            isSignedIn = !appAuthToken.value.isNullOrBlank() && userName.value.isNotBlank(),
            requestId = requestId,
        )
    if (!canCapture) return

    // A capture that fails, or that isUsableLastScreenJpeg rejects, becomes null and takes the
    // skipped path.
    val jpeg = captureWindowJpeg(this)?.takeIf { LastScreenCapture.isUsableLastScreenJpeg(it) }
    if (jpeg == null) {
        sendSkippedReport(auth, requestId, resultId, deviceInstanceId, "capture_unavailable")
        return
    }
    val metadata = SpotscreenClient.Metadata(
        deviceInstanceId = deviceInstanceId,
        deviceLabel = Build.MODEL ?: "Android",
        currentScreen = screenName,
        appVersion = "0.6.395",
        appBuild = "421",
        sourceCommit = "5c8405f8ddbc5b35282f9036a75d9027d5f3a81a",
        osVersion = "Android ${Build.VERSION.RELEASE ?: "?"}",
        capturedAt = Instant.now().toString(),
    )
    val ok = SpotscreenClient().upload(auth, requestId, resultId, jpeg, metadata)
    if (ok) {
        showAlert("Diagnostic screenshot sent")
    } else {
        // The lock state is read again because the device may have locked while the upload was
        // running.
        val lockedAfterUpload =
            (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isDeviceLocked == true
        // A failure is only reported while the app is still visible and unlocked.
        val stillEligible =
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && hasWindowFocus() && !lockedAfterUpload
        if (stillEligible) {
            SpotscreenClient().reportFailed(auth, requestId, resultId, deviceInstanceId, "upload_failed")
        }
    }
}
