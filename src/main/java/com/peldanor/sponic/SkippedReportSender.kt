/*
 * Sends one skipped-screenshot report through a new SpotscreenClient, passing every argument
 * unchanged and ignoring the call's result.
 */
package com.peldanor.sponic

import com.peldanor.sponic.network.SpotscreenClient

internal suspend fun sendSkippedReport(
    auth: String,
    requestId: String,
    resultId: String,
    deviceInstanceId: String,
    reason: String,
) {
    SpotscreenClient().reportSkipped(
        authToken = auth,
        requestId = requestId,
        resultId = resultId,
        deviceInstanceId = deviceInstanceId,
        reason = reason,
    )
}
