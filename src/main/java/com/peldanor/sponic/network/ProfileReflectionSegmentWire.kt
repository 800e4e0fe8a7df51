package com.peldanor.sponic.network

/**
 * One segment of a profile reflection post's text; [emphasized] marks a
 * segment shown with emphasis.
 */
data class ProfileReflectionSegmentWire(
    val text: String = "",
    val emphasized: Boolean = false,
)
