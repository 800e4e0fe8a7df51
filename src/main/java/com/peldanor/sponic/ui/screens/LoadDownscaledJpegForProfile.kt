/*
 * Reads a picked picture as JPEG bytes sized for a profile photo: at most 1600 px on the long side
 * and 1 MiB, the limit of `profile-picture-upload`.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri
import com.peldanor.sponic.util.loadDownscaledJpeg

/** The downscaled JPEG bytes of [uri], or null when the picture cannot be read. */
internal fun loadDownscaledJpegForProfile(context: Context, uri: Uri): ByteArray? =
    loadDownscaledJpeg(context, uri, maxDim = 1600, maxBytes = 1_048_576)
