/*
 * Every field defaults to null, so a signal gap can be built with any subset of its state,
 * completeness, prompt, next asks and chip options.
 */
package com.peldanor.sponic.network

data class SignalGap(
    val state: String? = null,
    val completeness: Int? = null,
    val next_asks: List<SignalGapNextAsk>? = null,
    val prompt: String? = null,
    val prompt_segments: List<ProfileReflectionSegmentWire>? = null,
    val prompt_language: String? = null,
    val chip_options: List<SignalGapChipOption>? = null,
)
