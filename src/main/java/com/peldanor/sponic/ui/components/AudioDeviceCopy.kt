/*
 * Turns an AudioDevice into display text: a localized name, and a meta line of type and channel
 * count, each looked up in a copy-string map with English fallbacks.
 */
package com.peldanor.sponic.ui.components

import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioDeviceType
import com.peldanor.sponic.model.copyText

/** Localizes device names/types using `mobile.settings.device.*` copy keys. */
fun audioDeviceDisplayName(device: AudioDevice, copyStrings: Map<String, String>): String {
    // Only these exact English names map to copy keys; any other name gets null and is shown
    // unchanged.
    val key = when (device.name) {
        "Built-in Microphone" -> "mobile.settings.device.built_in_microphone"
        "Bluetooth A2DP" -> "mobile.settings.device.bluetooth_a2dp"
        "Bluetooth" -> "mobile.settings.device.bluetooth"
        "Wired Headphones" -> "mobile.settings.device.wired_headphones"
        "Wired Headset" -> "mobile.settings.device.wired_headset"
        "USB Headset" -> "mobile.settings.device.usb_headset"
        "USB Audio Device" -> "mobile.settings.device.usb_audio_device"
        "USB Accessory" -> "mobile.settings.device.usb_accessory"
        "Audio Input" -> "mobile.settings.device.audio_input"
        else -> null
    }
    // Both the copy fallback and the elvis return device.name, so an unlocalized or unknown device
    // still shows its raw name.
    return key?.let { copyText(copyStrings, it, fallback = device.name) }
        ?: device.name
}

fun audioDeviceMetaLine(device: AudioDevice, copyStrings: Map<String, String>): String {
    val typeLabel = when (device.type) {
        AudioDeviceType.BUILTIN -> copyText(copyStrings, "mobile.settings.device.type_builtin", fallback = "Built-in")
        AudioDeviceType.USB -> copyText(copyStrings, "mobile.settings.device.type_usb", fallback = "USB")
        AudioDeviceType.BLUETOOTH -> copyText(copyStrings, "mobile.settings.device.type_bluetooth", fallback = "Bluetooth")
        AudioDeviceType.WIRED -> copyText(copyStrings, "mobile.settings.device.type_wired", fallback = "Wired")
    }
    val channels = copyText(
        copyStrings,
        "mobile.settings.device.channel_count",
        mapOf("count" to device.channelCount.toString()),
        fallback = "{count}ch",
    )
    // With no copy keys, a USB device with 2 channels yields "USB · 2ch", the count filled into
    // the {count} placeholder.
    return "$typeLabel · $channels"
}
