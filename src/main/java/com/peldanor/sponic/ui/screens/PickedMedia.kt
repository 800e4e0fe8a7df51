/*
 * Reads a picked media Uri as downscaled JPEG bytes through loadDownscaledJpeg.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri
import com.peldanor.sponic.util.loadDownscaledJpeg

internal suspend fun pickedMediaBytes(context: Context, uri: Uri): ByteArray? = loadDownscaledJpeg(context, uri)
