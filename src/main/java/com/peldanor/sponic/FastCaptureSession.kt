/*
 * Read-only holder for optional screenshot bytes, source screen, product URL and context.
 */
package com.peldanor.sponic

internal class FastCaptureSession(
    val screenshotJpeg: ByteArray?,
    val sourceScreen: String,
    val productUrl: String?,
    val screenContext: String? = null
)
