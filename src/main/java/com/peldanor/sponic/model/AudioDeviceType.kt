/*
 * The kinds of audio input the device picker tells apart; each has its own label in the meta line.
 */
package com.peldanor.sponic.model

enum class AudioDeviceType {
    BUILTIN,
    USB,
    BLUETOOTH,
    WIRED,
}
