/*
 * Lists the audio sample rates offered in a picker and formats a rate as a short kHz or Hz label.
 */
package com.peldanor.sponic.model

// ── Audio ─────────────────────────────────────────────────────────────────────
private val AUDIO_SAMPLE_RATE_OPTIONS = listOf(16_000, 24_000, 48_000)

fun getAUDIO_SAMPLE_RATE_OPTIONS(): List<Int> = AUDIO_SAMPLE_RATE_OPTIONS

fun sampleRatePickerOptions(currentRate: Int): List<Int> {
    // When the current rate is not a standard option, it is added and the list sorted, e.g. 44100
    // gives [16000, 24000, 44100, 48000], so the picker can still show the active rate.
    if (currentRate in AUDIO_SAMPLE_RATE_OPTIONS) return AUDIO_SAMPLE_RATE_OPTIONS
    return (AUDIO_SAMPLE_RATE_OPTIONS + currentRate).sorted()
}

/**
 * 44100 has its own label even though it is not a standard option, so a rate merged in by
 * sampleRatePickerOptions reads "44.1kHz". Any other unknown rate, e.g. 22050, shows as "22050Hz".
 */
fun formatSampleRateLabel(rate: Int): String = when (rate) {
    16_000 -> "16kHz"
    24_000 -> "24kHz"
    44_100 -> "44.1kHz"
    48_000 -> "48kHz"
    else -> "${rate}Hz"
}
