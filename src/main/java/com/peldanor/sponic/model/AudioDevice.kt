/*
 * Describes one audio input the user can pick in Settings: the platform device id (the value kept
 * as AudioSettings.inputDeviceId), an English name that the UI localizes, its kind and how many
 * channels it records.
 */
package com.peldanor.sponic.model

/**
 * An audio input device as listed by AudioDeviceManager. [id] is AudioDeviceInfo.getId, which is
 * only stable while the device stays connected.
 */
data class AudioDevice(
    val id: Int,
    val name: String,
    val type: AudioDeviceType,
    val channelCount: Int,
)
