/*
 * Builds a ReportMeta from fixed build identifiers, the device's model and OS release, and context
 * supplied by the caller. It passes that metadata to the client with the text, the screenshots and
 * the selected kind, and returns the client's result unchanged.
 */
package com.peldanor.sponic.ui.screens

import android.os.Build

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.peldanor.sponic.network.BugReportClient
import com.peldanor.sponic.network.BugReportException
import com.peldanor.sponic.network.CaptureSource
import com.peldanor.sponic.network.ReportKind
import com.peldanor.sponic.network.ReportMeta
import java.io.IOException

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
        app = "spotka",
        appVersion = "0.6.395",
        appBuild = "421",
        sourceCommit = "5c8405f8ddbc5b35282f9036a75d9027d5f3a81a",
        sourceDirty = "false",
        deviceModel = Build.MODEL ?: "Android",
        osVersion = "Android ${Build.VERSION.RELEASE}",
        locale = locale,
        currentScreen = sourceScreen,
        productUrl = productUrl,
        screenContext = screenContext,
        brand = "spotka",
        captureSource = if (fernPrefillActive) CaptureSource.FERN_PREFILL else CaptureSource.FORM,
        debugMode = if (debugMode) "1" else "0",
        noAutofix = noAutofix,
        notifyEmail = alternateEmail.takeIf { it.isNotEmpty() },
    )
    return client.submit(sessionKey, kind, text, screenshots, meta)
}

/** Sends a bug report through [submitReport]. */
internal suspend fun BugReportClient.submitBugText(
    token: String,
    text: String,
    screenshots: List<ByteArray>,
    locale: String,
    sourceScreen: String?,
    productUrl: String?,
    screenContext: String?,
    fernPrefillActive: Boolean,
    debugMode: Boolean,
    noAutofix: Boolean,
    notifyEmail: String,
): BugReportClient.Result<BugReportClient.Response> = submitReport(
    token, this, text, screenshots, locale, sourceScreen ?: "unknown", productUrl.orEmpty(),
    screenContext.orEmpty(), fernPrefillActive, debugMode, noAutofix, notifyEmail,
    mutableStateOf(ReportKind.BUG),
)

/** Sends a feature request through [submitReport]. */
internal suspend fun BugReportClient.submitFeatureRequestText(
    token: String,
    text: String,
    screenshots: List<ByteArray>,
    locale: String,
    sourceScreen: String?,
    productUrl: String?,
    screenContext: String?,
    fernPrefillActive: Boolean,
    debugMode: Boolean,
    noAutofix: Boolean,
    notifyEmail: String,
): BugReportClient.Result<BugReportClient.Response> = submitReport(
    token, this, text, screenshots, locale, sourceScreen ?: "unknown", productUrl.orEmpty(),
    screenContext.orEmpty(), fernPrefillActive, debugMode, noAutofix, notifyEmail,
    mutableStateOf(ReportKind.FEATURE),
)

/**
 * The report form's submit: named files in upload order, sent through [submitReport]. A server
 * rejection comes back as a failed Result holding a BugReportException with its status; a network
 * failure as an IOException.
 */
internal suspend fun BugReportClient.submit(
    authToken: String?,
    locale: String,
    sourceScreen: String,
    description: String,
    notifyEmail: String,
    noAutofix: Boolean,
    productUrl: String?,
    screenContext: String?,
    imageFiles: List<Pair<String, ByteArray>>,
    kind: ReportKind,
): Result<BugReportClient.Response> {
    if (authToken.isNullOrBlank()) return Result.failure(BugReportException(401, null))
    val result = submitReport(
        authToken, this, description, imageFiles.map { it.second }, locale, sourceScreen,
        productUrl.orEmpty(), screenContext.orEmpty(), false, false, noAutofix, notifyEmail,
        mutableStateOf(kind),
    )
    return when (result) {
        is BugReportClient.Result.Ok -> Result.success(result.data)
        is BugReportClient.Result.Error -> Result.failure(
            if (result.statusCode == -1) IOException(result.message) else BugReportException(result.statusCode, result.message)
        )
    }
}
