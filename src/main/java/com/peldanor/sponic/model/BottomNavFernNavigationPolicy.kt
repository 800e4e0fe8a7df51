/*
 * Maps the bottom-nav surface to a Fern-tap outcome: only Primary opens the Fern thread, and
 * FernThread and FernInterview keep the current screen.
 */
package com.peldanor.sponic.model

internal object BottomNavFernNavigationPolicy {
    fun destinationFor(surface: BottomNavFernSurface): BottomNavFernDestination {
        return when (surface) {
            BottomNavFernSurface.Primary -> BottomNavFernDestination.OpenFernThread
            BottomNavFernSurface.FernThread,
            BottomNavFernSurface.FernInterview -> BottomNavFernDestination.KeepCurrent
        }
    }
}
