/*
 * Holds one piece of reflection copy and whether it renders emphasized.
 */
package com.peldanor.sponic.ui.components

data class ProfileReflectionSegment(
    val text: String,
    val emphasized: Boolean,
)
