/*
 * Immutable set of build, device, locale and screen details for a report; only productUrl,
 * screenContext and notifyEmail may be null, while captureSource, debugMode (the string "0") and
 * noAutofix (false) have defaults.
 */
package com.peldanor.sponic.network

data class ReportMeta(
    val brand: String,
    val appVersion: String,
    val appBuild: String,
    val sourceCommit: String,
    val sourceDirty: String,
    val deviceModel: String,
    val osVersion: String,
    val locale: String,
    val currentScreen: String,
    val productUrl: String? = null,
    val screenContext: String? = null,
    val app: String,
    /** Origin capture path; defaults to `form`. */
    val captureSource: CaptureSource = CaptureSource.FORM,
    val debugMode: String = "0",
    val noAutofix: Boolean = false,
    /** Optional e-mail address for notifications. */
    val notifyEmail: String? = null,
)
