/*
 * A pure check that combines all five conditions with AND, so any false flag, or a null, empty or
 * whitespace-only requestId, blocks the upload.
 */
package com.peldanor.sponic.push

/**
 * Voice diagnostics may be uploaded only for signed-in staff with debug mode and remote
 * diagnostics enabled, and only against a non-blank request id.
 */
object VoiceTelemetryUploadGate {
    fun mayUpload(
        isStaff: Boolean,
        hasAppSessionToken: Boolean,
        debugMode: Boolean,
        remoteDiagnosticsEnabled: Boolean,
        requestId: String?,
    ): Boolean =
        isStaff && hasAppSessionToken && debugMode && remoteDiagnosticsEnabled &&
            !requestId.isNullOrBlank()
}
