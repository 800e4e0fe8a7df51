/*
 * Read-only holder for optional screenshot bytes, source screen, product URL and context.
 */
package com.peldanor.sponic

private class FastCaptureSession(
    val screenshotJpeg: ByteArray?,
    val sourceScreen: String,
    val productUrl: String?,
    val screenContext: String? = null
)
