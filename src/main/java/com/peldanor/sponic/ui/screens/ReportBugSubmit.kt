/*
 * Builds a ReportMeta from fixed build identifiers, the device's model and OS release, and context
 * supplied by the caller. It passes that metadata to the client with the text, the screenshots and
 * the selected kind, and returns the client's result unchanged.
 */
package com.peldanor.sponic.ui.screens

import android.os.Build

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.BugReportClient
import com.peldanor.sponic.network.CaptureSource
import com.peldanor.sponic.network.ReportKind
import com.peldanor.sponic.network.ReportMeta

/** Builds the report metadata and submits the bug report. */
private suspend fun submitReport(
    sessionKey: String,
    client: BugReportClient,
    text: String,
    screenshots: List<ByteArray>,
    locale: String,
    sourceScreen: String,
    productUrl: String,
    screenContext: String,
    fernPrefillActive: Boolean,
    debugMode: Boolean,
    noAutofix: Boolean,
    alternateEmail: String,
    selectedKind: MutableState<ReportKind>,
): BugReportClient.Result<BugReportClient.Response> {
    val kind = selectedKind.value
    val meta = ReportMeta(
        appId = "spotka",
        appVersion = "0.6.395",
        buildNumber = "421",
        gitCommit = "5c8405f8ddbc5b35282f9036a75d9027d5f3a81a",
        viewerMode = "false",
        deviceModel = Build.MODEL ?: "Android",
        osVersion = "Android ${Build.VERSION.RELEASE}",
        locale = locale,
        sourceScreen = sourceScreen,
        productUrl = productUrl,
        screenContext = screenContext,
        sourceSurface = "spotka",
        captureSource = if (fernPrefillActive) CaptureSource.FERN_PREFILL else CaptureSource.FORM,
        debugMode = if (debugMode) "1" else "0",
        noAutofix = noAutofix,
        customerEmail = alternateEmail.takeIf { it.isNotEmpty() },
    )
    return client.submit(sessionKey, kind, text, screenshots, meta)
}
