/*
 * Surfaces that show the bottom nav, used as input to BottomNavFernNavigationPolicy.
 */
package com.peldanor.sponic.model

internal enum class BottomNavFernSurface {
    Primary,
    FernThread,
    FernInterview
}
