/*
 * Sends the buffered voice telemetry for one request. It reads a snapshot of the shared buffer and
 * reports a skip with reason no_samples when there is nothing to send; otherwise it uploads the
 * snapshot together with device and build metadata.
 */
package com.peldanor.sponic

import android.os.Build

import com.peldanor.sponic.network.VoiceTelemetryClient
import com.peldanor.sponic.push.VoiceTelemetryBuffer

/** Uploads buffered voice telemetry samples, or reports a skip when there are none. */
internal suspend fun uploadVoiceTelemetry(
    auth: String,
    requestId: String,
    resultId: String,
    deviceInstanceId: String
) {
    val snapshot = VoiceTelemetryBuffer.snapshot()
    // A missing snapshot and one with zero samples take the same path, so neither is uploaded.
    if (snapshot == null || snapshot.samples.isEmpty()) {
        reportSkippedTelemetry(auth, requestId, resultId, deviceInstanceId, "no_samples")
        return
    }

    // androidVersion prefixes the device release string, e.g. "Android 14".
    val meta = VoiceTelemetryClient.Metadata(
        deviceInstanceId = deviceInstanceId,
        appVersion = "0.6.395",
        appBuild = "421",
        sourceCommit = "5c8405f8ddbc5b35282f9036a75d9027d5f3a81a",
        osVersion = "Android ${Build.VERSION.RELEASE}"
    )
    val ok = VoiceTelemetryClient().upload(
        authToken = auth,
        requestId = requestId,
        resultId = resultId,
        snapshot = snapshot,
        metadata = meta
    )
    // Only drain the buffer once the upload succeeds.
    if (ok) VoiceTelemetryBuffer.clear()
}
