/*
 * Keeps the list of audio input devices current through AudioManager: it lists the inputs once
 * when built and again whenever the platform reports a device added or removed, publishing the
 * result as a StateFlow the settings screen collects. The chosen device is kept beside the list
 * and cleared when that device goes away. release unregisters the callback; the activity calls it
 * in onDestroy.
 */
package com.peldanor.sponic.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioDeviceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Audio input devices and the user's pick among them.
 *
 * Device names are the fixed English names that audioDeviceDisplayName localizes.
 */
class AudioDeviceManager(context: Context) {
    private val audioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val _devices = MutableStateFlow<List<AudioDevice>>(emptyList())
    /** Current audio inputs, in the order AudioManager lists them. */
    val devices: StateFlow<List<AudioDevice>> = _devices.asStateFlow()

    private val _selectedDevice = MutableStateFlow<AudioDevice?>(null)
    /** The picked input, or null for the system default. */
    val selectedDevice: StateFlow<AudioDevice?> = _selectedDevice.asStateFlow()

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = refresh()
    }

    init {
        refresh()
        // Callbacks arrive on the main thread, like the Compose state that reads the flows.
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
    }

    /** Picks [device] (null = system default) when it is still connected. */
    fun select(device: AudioDevice?) {
        _selectedDevice.value = device?.takeIf { d -> _devices.value.any { it.id == d.id } }
    }

    /** Stops listening for device changes. */
    fun release() {
        audioManager.unregisterAudioDeviceCallback(callback)
    }

    private fun refresh() {
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { it.isSource }
            .map(::toAudioDevice)
        _devices.value = inputs
        // A picked device that was unplugged falls back to the system default.
        val picked = _selectedDevice.value
        if (picked != null && inputs.none { it.id == picked.id }) _selectedDevice.value = null
    }

    private fun toAudioDevice(info: AudioDeviceInfo): AudioDevice {
        val (name, type) = when (info.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in Microphone" to AudioDeviceType.BUILTIN
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP" to AudioDeviceType.BLUETOOTH
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth" to AudioDeviceType.BLUETOOTH
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired Headphones" to AudioDeviceType.WIRED
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired Headset" to AudioDeviceType.WIRED
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset" to AudioDeviceType.USB
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB Audio Device" to AudioDeviceType.USB
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB Accessory" to AudioDeviceType.USB
            else -> "Audio Input" to AudioDeviceType.BUILTIN
        }
        // An empty channelCounts means "any"; a mono input is assumed then.
        val channels = info.channelCounts.maxOrNull() ?: 1
        return AudioDevice(id = info.id, name = name, type = type, channelCount = channels)
    }
}
