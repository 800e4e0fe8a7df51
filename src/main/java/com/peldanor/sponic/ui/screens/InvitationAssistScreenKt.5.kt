/*
 * Provides a footer surface that stacks action content in a centered column, and a helper that
 * turns a raw PCM buffer into a 0..100 loudness percentage from the root-mean-square of its
 * samples. The level helper reads only a duplicate of the buffer, so the caller's position and
 * byte order stay unchanged.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.ui.theme.SponicaSpacing
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Only the top corners are rounded, and content runs in ColumnScope so callers can use column
 * modifiers such as align.
 */
@Composable
private fun AssistActionFooter(
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 3.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = SponicaSpacing.step6, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            content = content
        )
    }
}

/**
 * Returns null for non-positive frames or channels, widths other than 16 or 32 bits, or a buffer
 * with no whole sample.
 */
internal fun assistAudioLevelPercent(
    audioBuffer: ByteBuffer,
    bitsPerSample: Int,
    channels: Int,
    frames: Int
): Int? {
    if (frames <= 0 || channels <= 0) return null
    val bytesPerSample = bitsPerSample / 8
    if (bytesPerSample != 2 && bytesPerSample != 4) return null
    val local = audioBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
    // Reading always starts at index zero, whatever position the caller left.
    local.rewind()
    // With 1000 bytes of 16-bit audio, 500 samples are available, but frames 200 and channels 2
    // cap reading at 400.
    val totalSamples = min(local.remaining() / bytesPerSample, frames * channels)
    if (totalSamples <= 0) return null
    var sumSquares = 0.0
    when (bytesPerSample) {
        2 -> repeat(totalSamples) {
            // Dividing by 32767 maps samples to about -1..1.
            val sample = local.short.toDouble() / Short.MAX_VALUE.toDouble()
            sumSquares += sample * sample
        }
        4 -> repeat(totalSamples) {
            val raw = local.int
            // 32-bit samples are read as float when plausible, otherwise as 32-bit integer PCM
            val floatSample = Float.fromBits(raw)
            val normalized = if (floatSample.isFinite() && abs(floatSample) <= 1.25f) {
                floatSample.toDouble().coerceIn(-1.0, 1.0)
            } else {
                raw.toDouble() / Int.MAX_VALUE.toDouble()
            }
            sumSquares += normalized * normalized
        }
    }
    val rms = sqrt(sumSquares / totalSamples)
    // RMS is amplified so that ordinary speech levels span the 0..100 range
    val boosted = (rms * 650.0).toInt()
    return boosted.coerceIn(0, 100)
}
