/*
 * Forwards a skipped-telemetry notice for one request to a voice telemetry client, passing every
 * argument through unchanged.
 */
package com.peldanor.sponic

import com.peldanor.sponic.network.VoiceTelemetryClient

/** Reports that voice telemetry was skipped for a request, with the given reason. */
internal suspend fun reportSkippedTelemetry(
    auth: String,
    requestId: String,
    resultId: String,
    deviceInstanceId: String,
    reason: String
) {
    // A new client is created on every call, so nothing is shared between reports.
    VoiceTelemetryClient().reportSkipped(
        authToken = auth,
        requestId = requestId,
        resultId = resultId,
        deviceInstanceId = deviceInstanceId,
        reason = reason
    )
}
