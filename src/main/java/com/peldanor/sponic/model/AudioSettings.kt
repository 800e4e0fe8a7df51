/*
 * Holds audio capture settings and sharing toggles as an immutable value with defaults; change a
 * field with copy.
 */
package com.peldanor.sponic.model

data class AudioSettings(
    val inputDeviceId: Int? = null,
    val gain: Float = 1f,
    val sampleRate: Int = 24_000,         // 24 kHz
    val channels: Int = 1,                // mono
    val noiseSuppression: Boolean = true,
    val localRecording: Boolean = true,
    val cloudSync: Boolean = false,
    val locationSharing: Boolean = false,
)
