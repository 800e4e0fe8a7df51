/*
 * Outcome of a bottom-nav Fern tap: stay on screen or open the thread.
 */
package com.peldanor.sponic.model

internal enum class BottomNavFernDestination {
    KeepCurrent,
    OpenFernThread
}
