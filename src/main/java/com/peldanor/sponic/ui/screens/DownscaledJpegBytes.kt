package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Downscales the chosen picture to JPEG bytes. */
fun downscaledJpegBytes(context: Context, uri: Uri): suspend CoroutineScope.() -> ByteArray? =
    { loadDownscaledJpegForProfile(context, uri) }
